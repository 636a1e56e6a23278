package de.galvimex.starface;

import java.util.List;
import java.util.Locale;

/**
 * Facts about this software version.
 */
public final class Version {

	private static final List<Locale> SUPPORTED_LOCALES = List.of(Locale.GERMAN, Locale.ENGLISH);

	private Version() {
	}

	/**
	 * @return the languages the user interface and the module texts are offered in
	 */
	public static List<Locale> getSupportedLocales() {
		return SUPPORTED_LOCALES;
	}
}
