package de.galvimex.starface.module.core.runtime.experimentalFunctions;

/**
 * Rates the strength of a password (or user name) from 0 to 100: 4 points per character, 10 for
 * each kind of character (lower case, upper case, digit, other) beyond the first, minus 4 for each
 * character that repeats the one before it or continues a run such as "abc" or "321".
 */
public class CheckPasswordStrength {

	private static final int MAX_STRENGTH = 100;

	public int checkPasswordStrength(String password) {
		if (password == null || password.isEmpty()) {
			return 0;
		}
		int strength = 4 * password.length()
				+ 10 * (kinds(password) - 1);
		for (int i = 1; i < password.length(); i++) {
			if (Math.abs(password.charAt(i) - password.charAt(i - 1)) <= 1) {
				strength -= 4;
			}
		}
		return Math.max(0, Math.min(MAX_STRENGTH, strength));
	}

	private static int kinds(String password) {
		boolean lower = password.chars().anyMatch(Character::isLowerCase);
		boolean upper = password.chars().anyMatch(Character::isUpperCase);
		boolean digit = password.chars().anyMatch(Character::isDigit);
		boolean other = password.chars().anyMatch(c -> !Character.isLetterOrDigit(c));
		return (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
	}

	/**
	 * @return "very weak" (below 20), "weak" (below 35), "medium" (up to 45), "strong" (below 70)
	 *         or "very strong"
	 */
	public String getPasswordStrengthText(int strength) {
		if (strength < 20) {
			return "very weak";
		} else if (strength < 35) {
			return "weak";
		} else if (strength <= 45) {
			return "medium";
		} else if (strength < 70) {
			return "strong";
		}
		return "very strong";
	}
}
