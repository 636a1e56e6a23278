package de.galvimex.commons.util;

/**
 * String helpers.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Removes all HTML/XML tags, e.g. "a &lt;b&gt;bold&lt;/b&gt; word" becomes "a bold word".
	 * Null stays null.
	 */
	public static String zappHtmlTags(String text) {
		if (text == null) {
			return null;
		}
		return text.replaceAll("<[^>]*>", "");
	}
}
