/*
 * Runs three static helpers on fixed inputs: the money-string rule, the conversion of a
 * millisecond string to minute-precision text, and the cutting of a JSON reply's outer brackets.
 */
package com.welmelor.tool;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

/** The money format rule, the 24-hour times the lists show, and the reply with its brackets cut. */
public class MoneyAndTimeTest {

	@Test
	public void moneyFormat() {
		for (String ok : new String[] { "", "0", "123456789", "1234567.89", "5.", ".5" })
			assertTrue(ok, CheckMoneyFormat.checkMoney(ok));
		// By these cases a number without a point passes even at nine digits. With a point, at
		// most seven integer digits and two decimal places pass.
		for (String bad : new String[] { ".", "1.234", "12345678.1", "1.2.3", "1..", "-5", "5a" })
			assertFalse(bad, CheckMoneyFormat.checkMoney(bad));
	}

	@Test
	public void afternoonTime() {
		Calendar c = Calendar.getInstance();
		// Calendar.set keeps the current milliseconds, but the expected text stops at minutes.
		// Hour 13 must print as 13, not 01.
		c.set(2024, Calendar.MARCH, 5, 13, 5, 0);
		assertEquals("2024/03/05 13:05", TimeTool.getTimeByString(String.valueOf(c.getTimeInMillis())));
	}

	@Test
	public void emptyReplyCut() {
		assertEquals("{\"CopNo\":\"9\"}", FormatJson.sub("[{\"CopNo\":\"9\"}]"));
		assertEquals("", FormatJson.sub("    "));
	}
}
