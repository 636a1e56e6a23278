/*
 * Maps the fixed, case-sensitive string keys below to enum constants; a static block fills a
 * lookup map once at class load, and get resolves a key or throws.
 */
package de.galvimex.starface.persistence.connector;

import java.util.HashMap;
import java.util.Map;

public enum WireConfig {
	EXIT_CODE("ExitCode"),
	COUNTRY_AREA_CODE("CountryAreaCode"),
	LOCAL_AREA_CODE("LocaleAreaCode"),
	DEACTIVATE_NUMBER_NORMALIZATION("DeactivateNumberNormalization"),
	DEPOSIT("deposit"),
	COUNTRY("country"),
	PREFIX("prefix"),
	ISDN_STANDARD("isdnstandard");
	
	public final String key;
	private static final Map<String, WireConfig> lookup = new HashMap<>();
	static {
		for(WireConfig wc : WireConfig.values()) {
			WireConfig.lookup.put(wc.key, wc);
		}
	}
	
	private WireConfig(String key) {
		this.key = key;
	}
	
	public static WireConfig get(String key) {
		WireConfig result = WireConfig.lookup.getOrDefault(key, null);
		// An unknown or null key ends here as an IllegalArgumentException, so callers never
		// receive null.
		if(result == null) {
			throw new IllegalArgumentException("No wire configuration for "+ key +" registered.");
		}
		return result;
	}
}
