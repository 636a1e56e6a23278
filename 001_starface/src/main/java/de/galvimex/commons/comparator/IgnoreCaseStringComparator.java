/*
 * Sorts strings case-insensitively through one shared static comparator.
 */
package de.galvimex.commons.comparator;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares strings ignoring case; null sorts first.
 */
public class IgnoreCaseStringComparator implements Comparator<String>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * nullsFirst makes null sort before any string and two nulls compare equal, while "ABC"
	 * against "abc" gives 0.
	 */
	private static final Comparator<String> ORDER = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);

	@Override
	public int compare(String o1, String o2) {
		return ORDER.compare(o1, o2);
	}
}
