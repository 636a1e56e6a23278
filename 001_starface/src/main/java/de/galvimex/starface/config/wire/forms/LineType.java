package de.galvimex.starface.config.wire.forms;

/**
 * Kind of a line: a SIP provider, an NGN provider, a federation site (stored like a SIP provider
 * line) or a line on built-in hardware (ISDN, analog, GSM).
 */
public enum LineType {
	PROVIDER,
	NGNPROVIDER,
	FEDERATION,
	DEVICE;

	/**
	 * The type of a line by its zapataconf: "SIP" is a provider line, "NGN" an NGN provider line,
	 * anything else a hardware line.
	 */
	public static LineType forZapataconf(String zapataconf) {
		if ("SIP".equals(zapataconf)) {
			return PROVIDER;
		}
		if ("NGN".equals(zapataconf)) {
			return NGNPROVIDER;
		}
		return DEVICE;
	}
}
