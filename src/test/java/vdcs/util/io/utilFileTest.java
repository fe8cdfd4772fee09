/*
 * Exercises utilFile on a temporary folder: writing, appending, copying, listing and deleting. It
 * also checks utilMimeType lookups and the round trips of utilINI, utilProperty and
 * utilPropertyManager through .ini and .properties files. Each saved file is read back with a
 * fresh utilINI.
 */
package vdcs.util.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vdcs.util.VDCSException;
import vdcs.util.utilTree;

public class utilFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesCopiesListsAndDeletesFolders() throws Exception {
		String src = tmp.newFolder("src").getPath();
		assertTrue(utilFile.doFileCreate(src + "/a.txt", "一\nb"));
		assertTrue(utilFile.doFileAppend(src + "/a.txt", "c"));
		// The text comes back with CRLF after each line: the \n becomes \r\n, and the appended c
		// joins the last line before a final \r\n.
		assertEquals("一\r\nbc\r\n", utilFile.getFileContent(src + "/a.txt"));
		utilFile.doDirCreate(src + "/sub");
		utilFile.doFileCreate(src + "/sub/b.ini", "k=1");

		String dst = tmp.getRoot().getPath() + "/dst";
		utilFile.doDirCopy(src, dst);
		assertTrue(utilFile.isFile(dst + "/a.txt"));
		// The filter !.txt leaves out a.txt, so only the file in sub is listed, by its path
		// relative to dst.
		utilTree list = utilFile.getDirTree(new utilTree(), dst, "", "", "!.txt");
		assertEquals("sub/b.ini", list.getFields());
		// Only the part after the last dot counts, even when a folder name has a dot in it.
		assertEquals("gz", utilFile.getFileExt("a.b/c.tar.gz"));
		utilFile.doDirDeleted(dst);
		assertFalse(utilFile.isDir(dst));
		assertEquals("image/png", utilMimeType.get("png"));
		// An extension with no known type gets text/plain.
		assertEquals("text/plain", utilMimeType.get("exe"));
	}

	@Test
	public void iniChangesKnownKeysAddsNewOnesAndSaves() throws Exception {
		File file = tmp.newFile("a.ini");
		utilFile.doFileCreate(file.getPath(), "k=1\nname = x \n");
		utilINI ini = new utilINI(file.getPath());
		ini.setValue("k", "2");
		// setValue on a missing key adds nothing, while addValue adds one. The count of 4 below is
		// k, name, added and x:y.
		ini.setValue("none", "3");
		ini.addValue("added", "4");
		// A colon in the key and an equals sign and backslash in the value must survive saving and
		// reloading.
		ini.addValue("x:y", "C:\\a=b");
		ini.save();
		utilTree back = new utilINI(file.getPath()).getTree();
		assertEquals(4, back.getCount());
		assertEquals("C:\\a=b", back.getItem("x:y"));
		assertEquals("2", back.getItem("k"));
		// The spaces around " x " in the file are trimmed on reading.
		assertEquals("x", back.getItem("name"));
		assertEquals("4", back.getItem("added"));
	}

	@Test
	public void propertiesKeepChangesAndManagerSavesThem() throws Exception {
		File file = tmp.newFile("p q.properties");
		utilFile.doFileCreate(file.getPath(), "a=1\n");
		utilProperty prop = new utilProperty(file.getPath());
		prop.setValue("b", "2");
		assertEquals("1", prop.getValue("a"));
		assertEquals("2", prop.getValue("b"));

		// The manager is given the path with backslashes and still saves to the same file.
		utilPropertyManager manager = new utilPropertyManager(file.getPath().replace('/', '\\'));
		manager.setNode("c", "3");
		manager.doSave();
		utilTree saved = new utilINI(file.getPath()).getTree();
		// The saved file holds a from the file, b set earlier through utilProperty, and c set on
		// the manager.
		assertEquals(3, saved.getCount());
		assertEquals("2", saved.getItem("b"));
		assertEquals("3", saved.getItem("c"));

		File other = tmp.newFile("r.properties");
		utilFile.doFileCreate(other.getPath(), "a=1\n");
		new utilPropertyManager(other.getPath()).doSave();
		assertEquals("1", new utilINI(other.getPath()).getValue("a"));
		// Saving into a folder that does not exist throws VDCSException.
		assertThrows(VDCSException.class, () -> new utilPropertyManager(tmp.getRoot() + "/none/s.properties").doSave());
	}
}
