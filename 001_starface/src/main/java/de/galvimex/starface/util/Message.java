package de.galvimex.starface.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized texts from the application's message bundle.
 */
public final class Message {

	/**
	 * Base name of the message bundle (messages.properties, messages_de.properties, ... at the
	 * class path root). The bundle itself is shipped with the web resources.
	 */
	public static final String BUNDLE_BASE_NAME = "messages";

	private Message() {
	}

	/**
	 * @return the text for the key; the key itself if the bundle or the key is missing
	 */
	public static String getMessage(Locale locale, String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_BASE_NAME, locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * @return the text for the key with the arguments filled in with {@link MessageFormat}
	 */
	public static String getMessage(Locale locale, String key, Object[] args) {
		return new MessageFormat(getMessage(locale, key), locale).format(args);
	}
}
