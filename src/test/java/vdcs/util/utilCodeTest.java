/*
 * Checks utilCode's text escapers and the URL helpers on DCS. It also covers utilCommon's lenient
 * number parsing, size and money formatting, and cutting text by display width. utilCheck's
 * validators and utilRegex's {$var} templates are checked last.
 */
package vdcs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import vdcs.util.code.utilCheck;
import vdcs.util.code.utilRegex;

public class utilCodeTest {

	@Test
	public void buildsUrlsAndHtmlFromText() {
		utilTree params = new utilTree(true);
		params.add("api", "getbrands");
		params.add("openId", "o 1&2");
		// r turns zwp.api into zwp/api and rv puts that in place of {name}. urlLink then appends
		// the parameters URL-encoded, with the space as + and & as %26.
		String url = DCS.urlLink(DCS.rv("http://h.example/{name}.php", "name", DCS.r("zwp.api", ".", "/")), params);
		assertEquals("http://h.example/zwp/api.php?api=getbrands&openId=o+1%262", url);
		// A link that already has a query gets the extra text after & rather than ?.
		assertEquals("http://h.example/a?x=1&y=2", DCS.urlLink("http://h.example/a?x=1", "y=2"));
		assertEquals("o 1&2", DCS.urlDecode(url.substring(url.lastIndexOf('=') + 1)));
		// The expected text shows the outer spaces trimmed and the HTML characters and quotes
		// escaped. The newline is kept after <br>, and the tab becomes four &nbsp; each followed
		// by a space.
		assertEquals("&lt;b&gt;&#39;茶&#39;<br>\n&nbsp; &nbsp; &nbsp; &nbsp; x", utilCode.toHTMLExplain(" <b>'茶'\n\tx "));
		assertEquals("<![CDATA[a&b]]>", utilCode.toXMLValue("a&b"));
		// Each quote gets a backslash, a backslash gets another, and the CRLF becomes a literal
		// \n.
		assertEquals("it\\'s \\\\\\' \\\"x\\\"\\n", utilCode.toJS("it's \\' \"x\"\r\n"));
		assertEquals("&lt;/textarea&gt;&lt;b&gt;&#39;a&#39;", utilCode.toFormTextarea(" </textarea><b>'a' "));
	}

	@Test
	public void numbersParseToZeroWhenMalformedAndFormat() {
		// A lone minus, an inner minus, a value past the int range and 300 for a byte all give 0.
		// toLong takes 99999999999, and toNum accepts a trailing dot.
		assertEquals(0, utilCommon.toInt("-"));
		assertEquals(0, utilCommon.toInt("1-2"));
		assertEquals(0, utilCommon.toInt("99999999999"));
		assertEquals(0, utilCommon.toByte("300"));
		assertEquals(99999999999L, utilCommon.toLong("99999999999"));
		assertEquals(5.0, utilCommon.toNum("5."), 0);
		assertEquals(0.0, utilCommon.toNum("1.2.3"), 0);
		assertEquals(0.0, utilCommon.toNum("-"), 0);
		assertEquals("100B", utilCode.toSize(100));
		// 1500 / 1024 = 1.4648..., shown with two decimals as 1.46KB; 100 stays in bytes.
		assertEquals("1.46KB", utilCode.toSize(1500));
		assertEquals("3.0MB", utilCode.toSize(3 * 1024 * 1024));
		// 2.345 is expected as 2.34, not 2.35. Large values print with no grouping and no
		// exponent, so 1e7 gives 10000000.0.
		assertEquals("2.34", utilCode.toMoney(2.345));
		assertEquals("12345678.9", utilCode.toMoney(12345678.9));
		assertEquals("10000000.0", utilCode.toMoney(1e7));
		Set<String> digits = new HashSet<String>();
		for (int i = 0; i < 60; i++) {
			digits.add(utilCode.getRandomNum(1));
			// Six-digit draws never start with 0, and the 60 one-digit draws must not all be the
			// same.
			assertTrue(utilCode.getRandomNum(6).matches("[1-9]\\d{5}"));
		}
		assertTrue(digits.size() > 1);
	}

	@Test
	public void cutCountsChineseAsTwoColumnsAndKeepsTheSymbol() {
		// Width 3 keeps abc and appends .. by default, or the given symbol. Each Chinese character
		// counts as two, so width 4 keeps two of them. Text within the width is returned as is.
		assertEquals("abc..", utilCode.toCut("abcdef", 3));
		assertEquals("abc~", utilCode.toCut("abcdef", 3, "~"));
		assertEquals("中文..", utilCode.toCut("中文字符", 4));
		assertEquals("ab", utilCode.toCut("ab", 3));
	}

	@Test
	public void checksAndTemplates() {
		assertTrue(utilCheck.isMobile("13812345678"));
		assertFalse(utilCheck.isMobile("1381234567x"));
		assertTrue(utilCheck.isEmail(" a.b@c.cn "));
		assertFalse(utilCheck.isEmail("a@b"));
		// 2024 is a leap year and 2023 is not, so only the first 29th of February is valid.
		assertTrue(utilCheck.isDate("2024-02-29"));
		assertFalse(utilCheck.isDate("2023-02-29"));
		assertFalse(utilCheck.isDate(null));
		assertTrue(utilCheck.isKey("a-1"));
		assertFalse(utilCheck.isKey("-a"));
		utilTree vars = new utilTree();
		vars.add("name", "Ann");
		// A variable with no value becomes empty in toReplaceVar, while toDisplaceFilter leaves an
		// unknown {$none} as written.
		assertEquals("hi Ann, ", utilRegex.toReplaceVar("hi {$name}, {$none}", vars));
		assertEquals("hi {$none}", utilRegex.toDisplaceFilter("hi {$none}", vars, utilCommon.PATTERN_VAR));
	}
}
