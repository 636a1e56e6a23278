package de.galvimex.starface.phonesetup.autoprov.snom;

import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.phonesetup.PhoneConfigLoader;
import de.galvimex.starface.phonesetup.dom.PhoneConfig;

/**
 * Tells whether a phone type is a Snom DECT type: its definition names manufacturer Snom and a
 * phone name with an M series model (DECT bases and handsets, e.g. "M900", "snom M85").
 */
public final class SnomDectPhoneTypeIdMatcher {

	private SnomDectPhoneTypeIdMatcher() {
	}

	/**
	 * False for a type without a definition.
	 */
	public static boolean isSnomDectType(int phoneTypeId) {
		PhoneConfig config = StarfaceComponentProvider.getInstance().fetch(PhoneConfigLoader.class).getPhoneConfig(phoneTypeId);
		return config != null && "snom".equalsIgnoreCase(config.getManufacturer())
				&& config.getPhoneName().matches("(?i).*\\bM\\d+\\b.*");
	}
}
