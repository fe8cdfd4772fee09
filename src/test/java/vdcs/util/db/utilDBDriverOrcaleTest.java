/*
 * Runs utilDBDriverOrcale's SQL on an in-memory H2 database in Oracle mode. Ids come from a
 * sequence default, a long text goes into a CLOB and reads back whole, and the last argument of
 * sqlSelect caps a two-row result at one row. The @After step closes the connection and puts DB's
 * static dialect fields back to MySQL's values for later tests in the same JVM.
 */
package vdcs.util.db;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import vdcs.util.DB;
import vdcs.util.utilTree;

/** Oracle's dialect on H2 in its Oracle mode. */
public class utilDBDriverOrcaleTest {
	private final utilDBDriverOrcale db = new utilDBDriverOrcale();

	@After
	public void mysql() {
		db.doDestroy();
		DB.type = "mysql";
		DB.typei = 1;
		DB.SB_KEY = "`";
	}

	@Test
	public void insertTakesTheSequenceLongTextAndRownumPaging() {
		Properties p = new Properties();
		p.setProperty("db.type", "oracle");
		p.setProperty("db.driver", "org.h2.Driver");
		p.setProperty("db.url", "jdbc:h2:mem:ora;MODE=Oracle");
		p.setProperty("db.user", "sa");
		utilDBConfig cfg = new utilDBConfig();
		cfg.parser(p);
		db.setConfig(cfg);
		db.doConnect();
		db.exec("CREATE SEQUENCE \"doc_seq\"");
		db.exec("CREATE TABLE \"doc\" (\"id\" NUMBER DEFAULT \"doc_seq\".NEXTVAL PRIMARY KEY, \"title\" VARCHAR2(20), \"body\" CLOB)");

		// Grows 10 characters at a time, one of them Chinese, until the length reaches 4000,
		// Oracle's VARCHAR2 limit.
		StringBuilder text = new StringBuilder();
		while (text.length() < 4000) text.append("012345678茶");
		utilTree row = new utilTree();
		row.addItem("title", "a");
		row.addText("body", text);
		assertEquals(1, db.prepInsert("doc", row));
		assertEquals(2, db.prepInsert("doc", row));
		utilTree title = new utilTree();
		title.addItem("title", "b");
		assertEquals(1, db.prepUpdate("doc", title, "id=" + DB.q(2, 0)));

		assertEquals(text.toString(), db.queryValue(DB.sqlSelect("doc", "", "body", "title=" + DB.q("b"))));
		assertEquals(1, db.queryTable(DB.sqlSelect("doc", "", "id,title", null, "id", 1)).getRow());
	}
}
