/*
 * Checks that utilTree, utilTable and utilMap match keys without case and that rows carry from
 * tree to table to map. It also checks what empty, repeated or missing entries give.
 */
package vdcs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class utilTreeTest {

	@Test
	public void carriesRowsFromTreeToTableToMap() {
		utilTree row = new utilTree();
		// The key " ID " is trimmed and matched without case, so getItemReal("id") finds it with
		// its Integer type kept.
		row.addItem(" ID ", 7);
		row.addItem("Name", "Ann");
		assertEquals(Integer.valueOf(7), row.getItemReal("id"));
		assertTrue(row.isItem("NAME"));

		utilTable table = new utilTable();
		table.setFields("id,Name");
		table.addItem(row);
		// addItem() with no tree appends an empty row, whose fields read as empty strings below.
		table.addItem();
		utilMap map = new utilMap();
		map.add("Rows", table);
		map.add("title", "T");

		// The table was added under Rows and is fetched as rows.
		utilTable back = map.getTable("rows");
		back.doBegin();
		assertEquals("Ann", back.getItemValue("name"));
		assertEquals(7, back.getItemValueInt("id"));
		back.doItemMove();
		assertEquals("", back.getItemValue("name"));
		assertEquals("T", map.getString("TITLE"));
		assertEquals("table", map.getType("rows"));
	}

	@Test
	public void treeListsNothingWhenEmptyAndDeletesEveryRowOfAKey() {
		utilTree tree = new utilTree();
		assertEquals("", tree.getFields());
		assertEquals("", tree.getValues());
		// setString reads three entries; delItem("A") removes both a entries, leaving only b.
		tree.setString("a=1;b=2;a=3");
		tree.delItem("A");
		assertEquals(1, tree.getCount());
		assertEquals("b", tree.getFields());
		assertEquals("2", tree.getValues());
		tree.setString("a=1;;b=2");
		assertEquals("", tree.getItemValueReal(2));
	}

	@Test
	public void tableMatchesFieldNamesByItsCaseFlag() {
		utilTable lower = new utilTable();
		lower.setFields("Id,Name");
		lower.addItem();
		lower.doBegin();
		// A table built with no flag matches field names without case, so NAME sets the Name
		// column.
		lower.setItemValue("NAME", "x");
		assertEquals("x", lower.getItemValue("Name"));

		// With true, names must match exactly: setting name changes nothing, and reading it gives
		// an empty string.
		utilTable exact = new utilTable(true);
		exact.setFields("Id,Name");
		exact.addItem();
		exact.doBegin();
		exact.setItemValue("Name", "y");
		exact.setItemValue("name", "z");
		assertEquals("y", exact.getItemValue("Name"));
		assertEquals("", exact.getItemValue("name"));

		exact.setArray(new String[][] { { "a" }, { "1" } });
		// The first row of setArray is the header, so a header alone makes the table empty.
		assertFalse(exact.isEmpty());
		exact.setArray(new String[][] { { "a" } });
		assertTrue(exact.isEmpty());
	}

	@Test
	public void mapSetsOnlyKnownKeysAndMissesGiveEmptyValues() {
		utilMap map = new utilMap();
		map.add("a", "1");
		// set changes only keys already present, found without case, so b is never added and the
		// count stays 1.
		map.set("A", "2");
		map.set("b", "3");
		assertEquals(1, map.getCount());
		assertEquals("2", map.getString("a"));
		map.del("a");
		assertEquals(0, map.getCount());
		// A missing key gives an empty string and an empty tree and table, but a null type.
		assertEquals("", map.getString("a"));
		assertEquals(0, map.getTree("a").getCount());
		assertEquals(0, map.getTable("a").getRow());
		assertNull(map.getType("a"));
	}
}
