package de.galvimex.starface.helpers;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Preparing user input for HTML output and storage.
 */
public final class StringParameter {

	private StringParameter() {
	}

	/**
	 * Removes the characters that open or close markup, '&lt;' and '&gt;'. Null stays null.
	 */
	public static String cutInjectionChars(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("<", "").replace(">", "");
	}

	/**
	 * @return the text with HTML special characters escaped; null stays null
	 */
	public static String escapedHTMLString(String value) {
		return StringEscapeUtils.escapeHtml4(value);
	}

	/**
	 * @return whether one of the texts contains the term, ignoring case
	 */
	public static boolean containsIgnoreCase(String term, String[] texts) {
		return Arrays.stream(texts).anyMatch(text -> StringUtils.containsIgnoreCase(text, term));
	}

	/**
	 * @return the values separated by commas, e.g. "3,7,12"
	 */
	public static String join(Set<Integer> values) {
		return values.stream().map(String::valueOf).collect(Collectors.joining(","));
	}
}
