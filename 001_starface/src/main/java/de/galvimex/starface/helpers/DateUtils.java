package de.galvimex.starface.helpers;

import java.util.Date;

/**
 * Date arithmetic.
 */
public final class DateUtils {

	private DateUtils() {
	}

	/**
	 * @return the whole seconds from {@code from} to {@code to}; negative if {@code to} is earlier
	 */
	public static long getSecondDifference(Date from, Date to) {
		return (to.getTime() - from.getTime()) / 1000;
	}
}
