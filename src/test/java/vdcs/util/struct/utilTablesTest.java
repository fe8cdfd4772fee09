/*
 * Checks that row 0 of utilTables is the header, so swaps and deletes count data rows from 1. It
 * also checks that utilItem's cursor rewinds and that utilError joins non-empty errors with $$$,
 * escaping newlines.
 */
package vdcs.util.struct;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class utilTablesTest {

	@Test
	public void rowsSwapAndDeleteBelowTheHeader() {
		utilTables t = new utilTables();
		t.setArray(new String[][] { { "id" }, { "1" }, { "2" }, { "3" } });
		// Swapping rows 1 and 3 gives 3,2,1; deleting row 2 then drops the 2, leaving 3,1.
		t.doItemsSwap(1, 3);
		t.doItemsDel(2);
		assertEquals(2, t.getRow());
		assertEquals("3,1", t.getFieldValues("id"));
	}

	@Test
	public void itemCursorRewindsAndErrorsJoin() {
		utilItem item = new utilItem();
		item.addItem("a");
		item.addItem("b");
		item.doMove();
		assertEquals("b", item.getItem());
		item.doBegin();
		assertEquals("a", item.getItem());

		utilError err = new utilError();
		err.addItem("a\nb");
		err.addItem("");
		err.addItem("c");
		assertEquals(2, err.getCount());
		assertEquals("a\\nb$$$c", err.toJSON());
	}
}
