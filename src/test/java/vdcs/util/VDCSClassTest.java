/*
 * Exercises VDCSClass's reflection and resource helpers and VDCSTest's HTML dump helpers. A
 * missing method and a missing class come back as false and null, not as exceptions.
 */
package vdcs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class VDCSClassTest {

	@Test
	public void loadsClassesCallsMethodsAndReadsResources() {
		utilTree tree = (utilTree) VDCSClass.newInstance("vdcs.util.utilTree");
		tree.add("a", 1);
		assertTrue(VDCSClass.methodCall(tree, "doDestroy"));
		assertEquals(0, tree.getCount());
		assertFalse(VDCSClass.methodCall(tree, "noSuchMethod"));
		assertNull(VDCSClass.newInstance("vdcs.util.NoSuchClass"));
		// Reads a classpath resource through the test object's class, so the path is taken from
		// the classpath root.
		assertEquals("sdk=35", VDCSClass.getLibResourceContent(this, "/robolectric.properties"));
		// getLibPath gives the classpath root that holds the class file, not the class's own
		// folder.
		assertTrue(new File(VDCSClass.getLibPath(utilTree.class), "vdcs/util/utilTree.class").isFile());
	}

	@Test
	public void dumpsTreesAndTablesAsHtmlTables() {
		utilTree tree = new utilTree();
		tree.add("k", "<v>");
		// The tree dump leaves <v> unescaped, while the table dump below escapes it.
		assertTrue(VDCSTest.toTreeString("t", tree).contains("t total: 1</td></tr>\r\n<tr><td>[0]</td><td>k</td><td><v></td></tr>"));
		utilTable table = new utilTable();
		table.setArray(new String[][] { { "k" }, { "<v>" }, { "0123456789012345678901" } });
		String dump = VDCSTest.toTableString(table);
		assertTrue(dump.contains(" total: 3*1</td></tr>"));
		assertTrue(dump.contains("<td>&lt;v&gt;</td>"));
		// The 22-character value is put in a textarea and not in a plain cell.
		assertTrue(dump.contains("<td><textarea cols=\"50\" rows=\"3\">0123456789012345678901</textarea></td>"));
		assertEquals("", VDCSTest.toArrayString((String[]) null));
	}
}
