package de.galvimex.starface.util;

import java.util.Calendar;

/**
 * The current time.
 */
public final class Time {

	private Time() {
	}

	/**
	 * @return a new calendar set to now, in the default time zone and locale
	 */
	public static Calendar currentCalendar() {
		return Calendar.getInstance();
	}
}
