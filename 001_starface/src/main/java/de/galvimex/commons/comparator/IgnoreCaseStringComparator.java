package de.galvimex.commons.comparator;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares strings ignoring case; null sorts first.
 */
public class IgnoreCaseStringComparator implements Comparator<String>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(String o1, String o2) {
		return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(o1, o2);
	}
}
