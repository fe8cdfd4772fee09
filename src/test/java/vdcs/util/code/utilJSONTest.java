/*
 * Builds a map holding a tree, a table and a string, checks the JSON text utilJSON makes of each,
 * then reads the map back as a utilODObject.
 */
package vdcs.util.code;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import vdcs.util.utilMap;
import vdcs.util.utilTable;
import vdcs.util.utilTree;

public class utilJSONTest {

	@Test
	public void mapsTreesAndTablesBecomeJsonAndObjects() {
		utilTree var = new utilTree();
		var.add("count", 2);
		var.add("price", 9.5);
		var.add("name", "A\"b");
		utilTable rows = new utilTable();
		rows.setFields("id");
		utilTree row = new utilTree();
		row.add("id", "7");
		rows.addItem(row);
		utilMap map = new utilMap();
		map.add("var", var);
		map.add("rows", rows);
		map.add("title", "T");

		// The tree's fields come out at the top level rather than under "var". The quote in A"b is
		// escaped, and the numbers stay unquoted.
		assertEquals("{\"count\":2,\"price\":9.5,\"name\":\"A\\\"b\",\"rows\":[{\"id\":\"7\"}],\"title\":\"T\"}",
				utilJSON.mapString(map));
		assertEquals("[[{\"id\":\"7\"}]]", utilJSON.tableString(rows));
		utilJSONObject obj = new utilJSONObject();
		obj.put("count", 1);
		obj.extractTree(var);
		assertEquals("[" + obj + "]", utilJSON.treeStringa(var));

		utilODObject od = utilOD.mapObject(map);
		assertEquals(2, od.get("count"));
		assertEquals("T", od.get("title"));
		assertEquals("7", ((Map<?, ?>) ((List<?>) od.get("rows")).get(0)).get("id"));
	}
}
