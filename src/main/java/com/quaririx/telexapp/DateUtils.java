/*
 * Turns a timestamp into a label relative to local midnight today. A time after midnight shows as
 * hour and minute, a time during yesterday shows as "Yesterday", a time in the six days before
 * that shows the weekday name, and anything older shows the full date. getDateFormatter picks the
 * format, and a null result is the signal for "Yesterday".
 */
package com.quaririx.telexapp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
	private final static SimpleDateFormat HOUR_FORMAT = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
	private final static SimpleDateFormat WEEK_FORMAT = new SimpleDateFormat("EEEE", Locale.getDefault());
	public final static SimpleDateFormat DURATION_FORMAT = new SimpleDateFormat("mm:ss", Locale.getDefault());
	private static String YESTERDAY = "Yesterday";

	public static String getTextDate(long longDate) {
		SimpleDateFormat formatter = getDateFormatter(longDate);

		String stringDate;
		if (formatter == null) {
			stringDate = YESTERDAY;
		} else {
			stringDate = formatter.format(new Date(longDate));
		}

		return stringDate;
	}

	private static SimpleDateFormat getDateFormatter(long longDate) {
		// Truncating the current time to 00:00:00.000 gives midnight today in the default time
		// zone.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		SimpleDateFormat currentFormat;

		// The comparison is strict, so a timestamp exactly at midnight falls into the yesterday
		// branch; future timestamps also take the hour format.
		if (longDate > calendar.getTimeInMillis()) {
			currentFormat = HOUR_FORMAT;
		} else {
			// Moves back to midnight yesterday; for example, at Wed 15:00 a timestamp of Tue 22:00
			// returns null, which becomes "Yesterday".
			calendar.add(Calendar.DAY_OF_WEEK, -1);

			if (longDate > calendar.getTimeInMillis()) {
				currentFormat = null;
			} else {
				// Six more days back is midnight seven days before today, so a timestamp from last
				// Thursday shows as "Thursday".
				calendar.add(Calendar.DAY_OF_WEEK, -6);
				if (longDate > calendar.getTimeInMillis()) {
					currentFormat = WEEK_FORMAT;
				} else {
					currentFormat = DATE_FORMAT;
				}
			}
		}

		return currentFormat;
	}
}
