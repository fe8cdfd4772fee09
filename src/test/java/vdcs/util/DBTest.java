/*
 * Checks the SQL text built by DB, utilSearch and utilPaging, mostly under MySQL settings with
 * backtick-quoted names. One step switches DB to typei 2 with double-quoted names. DB keeps these
 * settings in static fields shared by every test, so the @After method sets the MySQL values back.
 */
package vdcs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import vdcs.util.db.utilPaging;
import vdcs.util.db.utilSearch;

public class DBTest {

	@After
	public void mysql() {
		DB.type = "mysql";
		DB.typei = 1;
		DB.SB_KEY = "`";
	}

	@Test
	public void selectUpdateDeleteQuoteFieldsAndKeepOperators() {
		// Names are quoted but operators such as >=, <=, <> and != stay whole, and a limit of 5
		// becomes LIMIT 0,5.
		assertEquals("SELECT count(`id`) FROM `t` WHERE `a`>=1 and `b`<=2 or `c`<>3 and `d`!=4 ORDER BY `id` desc,`name` LIMIT 0,5",
				DB.sqlSelect("t", "count", "id", "a>=1 and b<=2 or c<>3 and d!=4", "id desc,name", 5));
		// DB.q escapes the comma and equals sign inside the value with backslashes, so they stay
		// part of a's string and don't start a new assignment.
		assertEquals("UPDATE `t` SET `a`='x\\,y\\=z',`b`='2'", DB.sqlSet("t", "a=" + DB.q("x,y=z") + ",b='2'", null));
		// An empty where clause yields no WHERE at all.
		assertEquals("DELETE FROM `t`", DB.sqlDelete("t", ""));
		assertEquals("SELECT `id` FROM `goods` WHERE `name` like '%tea%'", DB.sqlSelect("goods", "", "id", "name like '%tea%'"));
		// The keyword "a b" is split on the space into one like per word, joined by or and
		// bracketed after the prefix.
		assertEquals("x=1 and (name like '%a%' or name like '%b%')", DB.toSQLSerachKeyword("x=1 and", "name", "a b", "or"));

		DB.typei = 2;
		DB.SB_KEY = "\"";
		// With typei 2, a limit of 1 becomes rownum < 2 in place of a LIMIT clause.
		assertEquals("SELECT \"id\" FROM \"t\" WHERE rownum < 2", DB.sqlSelect("t", "", "id", null, null, 1));
	}

	static String search(String fields, String field, String keyword, String term, String sql) {
		utilSearch s = new utilSearch();
		s.setFields(fields);
		s.setField(field);
		s.setKeyword(keyword);
		s.setTerm(term);
		return s.toAppendQuery(sql);
	}

	@Test
	public void searchKeepsItsComparisonOrLikesEachWord() {
		// The price field, listed with 1, uses the term >= as its operator. The name field, listed
		// with 6, gets one like per comma-separated word joined by the term.
		assertEquals("x=1 and (price>=10)", search("price=1,name=6", "price", "10", ">=", "x=1"));
		assertEquals("(name like '%a%' and name like '%b%')", search("price=1,name=6", "name", "a,b", "and", ""));
		assertEquals("(code like '%12%')", search("code=5", "code", "12", "or", ""));
	}

	@Test
	public void pagingBuildsItsQueryAndLinksFromTheBaseUrl() {
		utilPaging p = new utilPaging();
		p.setConfig("url", "list.jsp?c=2");
		p.setDB("table", "t");
		p.setDB("field", "id");
		p.setLang("unit", " rows");
		p.setListNum(10);
		p.setTotal(25);
		p.setPage(2);
		p.doParse();
		// Page 2 at 10 per page gives offset (2 - 1) * 10 = 10, and 25 rows give 3 pages.
		assertEquals("select id from t limit 10,10", p.getSQL("query"));
		// Links append &page=n to the base URL, which already has a query, and the First link is
		// the bare base URL.
		assertEquals("Total: 25 rows, 2/3, <a href=\"list.jsp?c=2\">First</a> <a href=\"list.jsp?c=2&page=1\">Previous</a> "
				+ "<a href=\"list.jsp?c=2&page=1\">1</a> <strong><u>2</u></strong> <a href=\"list.jsp?c=2&page=3\">3</a> "
				+ "<a href=\"list.jsp?c=2&page=3\">Next</a> <a href=\"list.jsp?c=2&page=3\">Last</a> ", p.toString());
		utilPaging missing = new utilPaging();
		missing.setTemplatePath("target/no-such-dir/");
		missing.setListNum(10);
		missing.setTotal(25);
		missing.doParse();
		// A template folder that doesn't exist still leaves the default text.
		assertTrue(missing.toString().startsWith("Total: 25"));
	}
}
