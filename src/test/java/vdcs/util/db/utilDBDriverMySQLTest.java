/*
 * Runs utilDBDriverMySQL against a live MySQL server; each test gets a fresh goods table from
 * connect and loses it in drop. The tests cover the connection URL built from the properties,
 * inserts that return the new id and updates that return the changed row count. They also cover
 * parameter statements, the tree, table and utilTables result shapes, batches and the kept SQL
 * logs.
 */
package vdcs.util.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import vdcs.util.DB;
import vdcs.util.utilTable;
import vdcs.util.utilTree;
import vdcs.util.struct.utilTables;

/** Runs against the MariaDB server that .ci/run starts (vdcs.db.* system properties override the defaults). */
public class utilDBDriverMySQLTest {
	private utilDBConfig cfg;
	private utilDBDriverMySQL db;

	@Before
	public void connect() {
		Properties p = new Properties();
		p.setProperty("db.datasource", "jdbc");
		p.setProperty("db.type", "mysql");
		p.setProperty("db.unicode", "true");
		p.setProperty("db.charset", "utf8");
		for (String[] kv : new String[][] { { "server", "127.0.0.1" }, { "port", "3306" }, { "user", "vdcs" },
				{ "password", "vdcs" }, { "database", "vdcs_test" } }) {
			// A vdcs.db.* system property replaces each default; p() below reads the same
			// properties to build the expected URL.
			p.setProperty("db." + kv[0], System.getProperty("vdcs.db." + kv[0], kv[1]));
		}
		cfg = new utilDBConfig();
		cfg.parser(p);
		db = new utilDBDriverMySQL();
		db.setConfig(cfg);
		db.doConnect();
		db.exec("DROP TABLE IF EXISTS goods");
		db.exec("CREATE TABLE goods (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40), price BIGINT)");
	}

	@After
	public void drop() {
		// A test that has disconnected skips this step; the next connect still starts clean
		// because of DROP TABLE IF EXISTS.
		if (db.isConnect()) {
			db.exec("DROP TABLE goods");
			db.doDestroy();
		}
	}

	@Test
	public void connectInsertUpdateQueryAndDisconnect() {
		assertEquals("jdbc:mysql://" + p("server", "127.0.0.1") + ":" + p("port", "3306") + "/" + p("database", "vdcs_test")
				+ "?useUnicode=true&characterEncoding=utf8", cfg.getConnectionURL());
		assertTrue(db.isConnect());
		utilTree row = new utilTree();
		row.addItem("name", "绿茶");
		// 5000000000 is past the int range, so this checks both the BIGINT column and the long
		// returned by getParamQueryInt.
		row.addItem("price", 5000000000L);
		// The same tree is inserted twice with a new name, getting AUTO_INCREMENT ids 1 and 2.
		assertEquals(1, db.prepInsert("goods", row));
		row.setItem("name", "tea");
		assertEquals(2, db.prepInsert("goods", row));
		utilTree price = new utilTree();
		price.addItem("price", 7);
		assertEquals(1, db.prepUpdate("goods", price, "id=" + DB.q(2, 0)));

		db.doParamPare("SELECT price FROM goods WHERE id=?");
		db.setParamInt(1, 1);
		assertEquals(5000000000L, db.getParamQueryInt());
		// The alias Name is read back as name, so the lookup must not depend on the case of the
		// column label.
		utilTree first = db.queryTree("SELECT id, name AS Name FROM goods ORDER BY id");
		assertEquals("绿茶", first.getItem("name"));
		utilTable table = db.queryTable("SELECT name, price FROM goods ORDER BY id");
		assertEquals(2, table.getRow());
		assertEquals("5000000000,7", table.getFieldValues("price"));
		utilTables tables = new utilTables();
		tables.loadResultSet(db.queryRS("SELECT name FROM goods ORDER BY id"));
		assertEquals("绿茶,tea", tables.getFieldValues("name"));

		db.doDisconnect();
		assertFalse(db.isConnect());
	}

	@Test
	public void batchesReportFailuresAndTheLogsReadFromTheStart() {
		assertTrue(db.execBatch(DB.sqlInsert("goods", "name", row("a")) + "$$$"
				+ DB.sqlSet("goods", "name=" + DB.q("x,y=z"), "id>=" + DB.q(1, 0))));
		assertEquals("x,y=z", db.queryValue(DB.sqlSelect("goods", "", "name")));
		// The failing first statement makes the batch return false, yet the count of 0 below shows
		// the DELETE after it still ran.
		assertFalse(db.execBatch("DELETE FROM nosuch$$$" + DB.sqlDelete("goods", "")));
		assertEquals(0, db.queryInt(DB.sqlSelect("goods", "count", "id")));

		db.doParamPare("INSERT INTO goods (name) VALUES (?)");
		db.setParamString(1, "b");
		db.doParamAddBatch();
		db.setParamString(1, "c");
		db.doParamAddBatch();
		assertArrayEquals(new int[] { 1, 1 }, db.doParamExecuteBatch());

		// Reading a log twice gives the same first entry, so reading does not consume it. Entry 0
		// is the DROP run in connect.
		assertEquals("DROP TABLE IF EXISTS goods", db.getQuerySQL()[0]);
		assertEquals("DROP TABLE IF EXISTS goods", db.getQuerySQL()[0]);
		assertEquals("DELETE FROM nosuch", db.getBadSQL()[0]);
		assertEquals("DELETE FROM nosuch", db.getBadSQL()[0]);
	}

	private static String p(String key, String def) {
		return System.getProperty("vdcs.db." + key, def);
	}

	private static utilTree row(String name) {
		utilTree t = new utilTree();
		t.addItem("name", name);
		return t;
	}
}
