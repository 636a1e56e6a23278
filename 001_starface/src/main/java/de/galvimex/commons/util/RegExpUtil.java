package de.galvimex.commons.util;

import java.util.regex.Pattern;

/**
 * Regular expression helpers.
 */
public final class RegExpUtil {

	private RegExpUtil() {
	}

	/**
	 * Turns a simple pattern, where '*' stands for any run of characters and '?' for exactly one,
	 * into a Java regular expression; everything else is matched literally. "a*.txt" gives
	 * "\Qa\E.*\Q.txt\E".
	 */
	public static String convertSimpleRegexpToJava(String simplePattern) {
		StringBuilder ret = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char c : simplePattern.toCharArray()) {
			if (c == '*' || c == '?') {
				if (literal.length() > 0) {
					ret.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				ret.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) {
			ret.append(Pattern.quote(literal.toString()));
		}
		return ret.toString();
	}
}
