package de.galvimex.starface.helpers;

import java.security.SecureRandom;

/**
 * Phone PINs.
 */
public final class PINHelper {

	private static final int PIN_LENGTH = 6;

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * @return a random PIN of six digits, e.g. "048213"
	 */
	public static String generateRandomPIN() {
		StringBuilder pin = new StringBuilder(PIN_LENGTH);
		for (int i = 0; i < PIN_LENGTH; i++) {
			pin.append(RANDOM.nextInt(10));
		}
		return pin.toString();
	}
}
