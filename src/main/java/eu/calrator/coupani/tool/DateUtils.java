/*
 * Tells whether a calendar falls on today's date by comparing its year and day of year with a
 * fresh Calendar for now.
 */
package eu.calrator.coupani.tool;

import java.util.Calendar;

public class DateUtils {

	/**
	 * True when gDate falls on the current day (year and day of year) in the default time zone.
	 */
	public static boolean isToday(Calendar gDate) {
		final Calendar now = Calendar.getInstance();
		// Checking the year as well keeps the same day number of another year, such as day 45 of
		// last year, from counting as today.
		return now.get(Calendar.YEAR) == gDate.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == gDate.get(Calendar.DAY_OF_YEAR);
	}
}
