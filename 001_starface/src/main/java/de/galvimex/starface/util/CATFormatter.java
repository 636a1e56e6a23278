package de.galvimex.starface.util;

/**
 * Normalizes values for storage in the database.
 */
public final class CATFormatter {

	private CATFormatter() {
	}

	/**
	 * Writes a MAC address without separators in upper case, e.g. "00:04:13:ab-cd.ef" becomes
	 * "000413ABCDEF". Null stays null.
	 */
	public static String formatMacPlain(String mac) {
		if (mac == null) {
			return null;
		}
		return mac.replaceAll("[\\s:.-]", "").toUpperCase();
	}
}
