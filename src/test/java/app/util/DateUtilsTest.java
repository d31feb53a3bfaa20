/*
 * Checks the DateUtils helpers behind the day queries: start and end of a day as millisecond
 * strings, an inclusive day count, whole minutes between two millisecond values, and pattern
 * formatting, all in the default time zone.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DateUtilsTest {

	@Test
	public void dayBoundsUsedByTheDayQueries() {
		Calendar cal = Calendar.getInstance();
		cal.set(2026, Calendar.DECEMBER, 10, 13, 45, 12);
		Date noonish = cal.getTime();
		cal.set(2026, Calendar.DECEMBER, 10, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long start = cal.getTimeInMillis();
		assertEquals(String.valueOf(start), DateUtils.startOfDayMillis(noonish));
		// End of day is start + 86,400,000 − 1 ms, the last millisecond of that day.
		assertEquals(String.valueOf(start + 24 * 3600000L - 1), DateUtils.endOfDayMillis(noonish));
		// Dates one day apart count as 2 because both end days are included.
		assertEquals(2, DateUtils.daysBetweenInclusive(new Date(start), new Date(start + 24 * 3600000L)));
		// 150000 ms is 2.5 minutes, and the expected 2 shows the result is truncated.
		assertEquals(2, DateUtils.minutesBetween(0, 150000));
		assertEquals("2026/12/10 13:45:12", DateUtils.formatDate(noonish, "yyyy/MM/dd HH:mm:ss"));
	}
}
