/*
 * Checks utilTime's date arithmetic and formatting, and when utilDailyIterator first fires
 * relative to its start time.
 */
package vdcs.util.time;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class utilTimeTest {

	@Test
	public void addsDaysMonthsAndYears() {
		// Two days from the 28th of February in a leap year reach the 1st of March. Adding 14
		// months lands in January two years on, the same as adding a year to that January. A time
		// part is dropped from the result.
		assertEquals("2020-03-01", utilTime.toDateAdd("2020-02-28", "d", 2));
		assertEquals("2020-03-15", utilTime.toDateAdd("2020-01-15 10:30:00", "m", 2));
		assertEquals("2022-01-15", utilTime.toDateAdd("2020-11-15", "m", 14));
		assertEquals("2022-01-15", utilTime.toDateAdd("2021-01-15", "y", 1));
		// Text that is not a date gives an empty string.
		assertEquals("", utilTime.toDateAdd("x", "d", 1));
		long stamp = utilTime.getString2Number("2020-01-05 08:09:10");
		assertEquals("2020-01-05 08:09:10", utilTime.toConvert(stamp, 1));
		assertEquals("08:09:10", utilTime.toConvert(stamp, 3));
	}

	@Test
	public void dailyIteratorStartsTodayOnlyBeforeTheHour() {
		Date nine = utilTime.getString2Date("2020-01-01 09:00:00");
		utilDailyIterator eight = new utilDailyIterator(8, 0, 0, nine);
		// At 09:00 that day's 08:00 has passed, so the first run is the next day; a 10:00 run is
		// still ahead, so it comes the same day.
		assertEquals("2020-01-02 08:00:00", utilTime.toConvert(eight.next(), 1));
		assertEquals("2020-01-03 08:00:00", utilTime.toConvert(eight.next(), 1));
		assertEquals("2020-01-01 10:00:00", utilTime.toConvert(new utilDailyIterator(10, 0, 0, nine).next(), 1));
		utilTimer timer = new utilTimer();
		assertEquals(utilTime.toConvert(timer.getDate(), 1), timer.getNow());
	}
}
