package de.galvimex.commons.util;

/**
 * Null-aware comparisons for compareTo implementations.
 */
public final class ComparableUtil {

	private ComparableUtil() {
	}

	/**
	 * Compares two strings; null equals null and sorts before any string.
	 */
	public static int compareStringNullAsNull(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return s1 == s2 ? 0 : (s1 == null ? -1 : 1);
		}
		return s1.compareTo(s2);
	}

	/**
	 * Compares two strings; null counts as the empty string.
	 */
	public static int compareStringNullAsEmpty(String s1, String s2) {
		return compareStringNullAsNull(s1 == null ? "" : s1, s2 == null ? "" : s2);
	}
}
