package vdcs.util.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import vdcs.util.utilTable;
import vdcs.util.utilTree;

public class utilXCMLTest {

	private static final String REPLY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<xcml>\n  <code>0</code>\n"
			+ "  <message>ok</message>\n  <data>\n    <userid>7</userid>\n"
			+ "    <lists>\n      <name>A</name>\n      <price>9.5</price>\n    </lists>\n"
			+ "    <lists>\n      <name>B</name>\n      <price>12</price>\n    </lists>\n  </data>\n</xcml>";

	@Test
	public void readsApiReplyIntoTreeAndTable() {
		utilXCML xcml = new utilXCML();
		xcml.loadXML(REPLY);
		utilTree head = xcml.getNodeTree(xcml.getNodeList(""));
		assertEquals("0", head.getItem("code"));
		assertEquals("ok", head.getItem("message"));
		assertEquals("7", xcml.getNodeTree(xcml.getNodeItem("data", 1).getChildNodes()).getItem("userid"));

		utilTable rows = xcml.getNodeTable(xcml.getNodeList(xcml.getNodeItem("data", 1), "lists"));
		assertEquals(2, rows.getRow());
		rows.doBegin();
		assertEquals("A", rows.getItemValue("name"));
		rows.doItemMove();
		assertEquals("12", rows.getItemValue("price"));
	}
}
