package de.galvimex.starface.filters;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.config.ConfigComponent;

import java.util.Locale;

/**
 * The language of the server.
 */
public final class i18nFilter {

	private i18nFilter() {
	}

	/**
	 * @return the locale of the "lang" setting, English if it is not set
	 */
	public static Locale getLocale() {
		return Locale.of(StarfaceComponentProvider.getInstance().fetch(ConfigComponent.class).getSetupValueForKey("lang", "en"));
	}
}
