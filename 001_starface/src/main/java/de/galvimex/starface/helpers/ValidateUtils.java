package de.galvimex.starface.helpers;

import java.util.regex.Pattern;

/**
 * Checks of user input.
 */
public final class ValidateUtils {

	/**
	 * Digits with an optional leading '+' and the usual separators, e.g. "+49 (721) 123-45/6".
	 */
	private static final Pattern CALL_NUMBER = Pattern.compile("\\+?[0-9][0-9 ()/.-]*");

	/**
	 * Digits, '*' and '#', as dialled for a feature code, e.g. "*21#".
	 */
	private static final Pattern CALL_CODE = Pattern.compile("[0-9*#]+");

	private ValidateUtils() {
	}

	public static boolean isCallNumber(String value) {
		return value != null && CALL_NUMBER.matcher(value.trim()).matches();
	}

	public static boolean isCallCode(String value) {
		return value != null && CALL_CODE.matcher(value.trim()).matches();
	}
}
