/*
 * Reads XCML text into trees and tables, both indented and with the whitespace between tags
 * removed. The text has an xcml root, head fields, a data node and repeated lists nodes. It also
 * writes a utilTables out as XCML and reads it back with utilTable and VDCSXCML, and loads a map
 * of item groups from text and from a file.
 */
package vdcs.util.xml;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vdcs.util.VDCSXCML;
import vdcs.util.utilMap;
import vdcs.util.utilTable;
import vdcs.util.utilTree;
import vdcs.util.io.utilFile;
import vdcs.util.struct.utilTables;

public class utilXCMLTest {

	private static final String REPLY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<xcml>\n  <code>0</code>\n"
			+ "  <message>ok</message>\n  <data>\n    <userid>7</userid>\n"
			+ "    <lists>\n      <name>A</name>\n      <price>9.5</price>\n    </lists>\n"
			+ "    <lists>\n      <name>B</name>\n      <price>12</price>\n    </lists>\n  </data>\n</xcml>";

	@Test
	public void readsApiReplyIntoTreeAndTable() {
		assertReply(REPLY);
		// Without whitespace between tags, the reader must not depend on the text nodes between
		// elements.
		assertReply(REPLY.replaceAll(">\\s+<", "><"));
	}

	private static void assertReply(String xml) {
		utilXCML xcml = new utilXCML();
		xcml.loadXML(xml);
		// getNodeList("") yields the top-level nodes whose values hold code and message.
		utilTree head = xcml.getNodeTree(xcml.getNodeList(""));
		assertEquals("0", head.getItem("code"));
		assertEquals("ok", head.getItem("message"));
		// getNodeItem counts from 1: the only data node is number 1.
		assertEquals("7", xcml.getNodeTree(xcml.getNodeItem("data", 1).getChildNodes()).getItem("userid"));

		utilTable rows = xcml.getNodeTable(xcml.getNodeList(xcml.getNodeItem("data", 1), "lists"));
		assertEquals(2, rows.getRow());
		rows.doBegin();
		assertEquals("A", rows.getItemValue("name"));
		rows.doItemMove();
		assertEquals("12", rows.getItemValue("price"));
		// getItemTree also counts rows from 1, so row 2 is B.
		assertEquals("B", rows.getItemTree(2).getItem("name"));
	}

	@Test
	public void tablesWriteXcmlThatTablesAndTreesReadBack() {
		utilTables out = new utilTables();
		out.setArray(new String[][] { { "id", "name" }, { "7", "a&b" }, { "8", "c" } });
		utilTree conf = new utilTree();
		conf.add("index", "id");
		// The field list id,Name differs in case from the columns, yet it reads back below as
		// id,name.
		String xml = out.toXCMLString(null, null, null, "id,Name", conf);

		utilTable in = new utilTable();
		in.loadXCML(xml);
		assertEquals("id,name", in.getFields());
		assertEquals(2, in.getRow());
		in.doBegin();
		// a&b survives the write and the read; the lookup by NAME ignores case.
		assertEquals("a&b", in.getItemValue("NAME"));

		String compact = xml.replaceAll(">\\s+<", "><");
		utilTree tree = VDCSXCML.getXCML2Tree(compact);
		assertEquals("id", tree.getItem("configure.index"));
		// getXCML2Tree flattens the text: configure values under configure.<name>, each row under
		// its id value (7 gives yes), and that row's fields as <id>.<field>.
		assertEquals("yes", tree.getItem("7"));
		assertEquals("c", tree.getItem("8.name"));
		utilTable table = VDCSXCML.getXCML2Table(compact);
		table.doBegin();
		assertEquals("7", table.getItemValue("id"));
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mapReadsEveryItemGroupFromTextOrFile() throws Exception {
		// var becomes a tree, the two a nodes a two-row table and the one b node a one-row table;
		// a and b are the groups named in configure's node.
		String xml = "<xcml><configure><node>a,b</node><field.a>x</field.a>"
				+ "<field.b>y</field.b></configure><var><v>1</v></var><a><x>1</x></a><a><x>2</x></a><b><y>3</y></b></xcml>";
		File file = tmp.newFile("map.xcml");
		utilFile.doFileCreate(file.getPath(), xml);
		for (utilMap map : new utilMap[] { VDCSXCML.getXCML2Map(xml), VDCSXCML.getFIle2Map(file.getPath()) }) {
			assertEquals("1", map.getTree("var").getItem("v"));
			assertEquals(2, map.getTable("a").getRow());
			utilTable b = map.getTable("b");
			b.doBegin();
			assertEquals("3", b.getItemValue("y"));
		}
	}
}
