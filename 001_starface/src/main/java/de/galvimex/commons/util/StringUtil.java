package de.galvimex.commons.util;

/**
 * String helpers.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Makes a name of plain ASCII letters, digits, '_', '.' and '-', fit for files and variables:
	 * umlauts become "ae", "oe", "ue", "ss", accents are dropped, any other character becomes '_'.
	 * For example "Grüße à tous" becomes "Gruesse_a_tous". Null stays null.
	 */
	public static String makeAsciiCompliant(String text) {
		if (text == null) {
			return null;
		}
		String replaced = text.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("Ä", "Ae")
				.replace("Ö", "Oe").replace("Ü", "Ue").replace("ß", "ss");
		return java.text.Normalizer.normalize(replaced, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "")
				.replaceAll("[^A-Za-z0-9_.-]", "_");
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
