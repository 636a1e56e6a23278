package de.galvimex.starface.persistence.connector.addressbook;

import de.starface.ch.utils.PhoneNumber;
import de.starface.core.component.StarfaceDependencyInjection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class creates a matching regex for PhoneNumber objects.
 */
public class AddressBookRegexCreator extends StarfaceDependencyInjection {

	protected static Logger log = LogManager
			.getLogger(AddressBookRegexCreator.class);

	private static final String DOLLAR_PATTERN = "$";
	private static final String OPEN_PARENTHESIS_PATTERN = "(";
	private static final String CLOSE_PARENTHESIS_PATTERN = ")";
	private static final String ESCAPE_PATTERN = "\\\\";
	private static final String CIRCUMFLEX_PATTERN = "^";
	private static final String PLUS = "+";

	/**
	 * This method generate an matching regex string from an PhoneNumber
	 * object
	 * 
	 * @param phoneNumber
	 *            A phone Number object
	 * @return Returns an matching regex string
	 */
	public static String generateRegExFromPhoneNumber(PhoneNumber phoneNumber) {
		StringBuilder regExNumber = new StringBuilder();
		// Only a number that actually starts with "+" gets the escape prefix. Any other output is
		// used unchanged, with no other characters escaped.
		String plusPrefixed = phoneNumber.toPlusPrefixedString();
		if (plusPrefixed.startsWith(PLUS)) {
			// ESCAPE_PATTERN holds two backslash characters, so "+4930" becomes "\\+4930" as raw
			// text and the result is "^(\\+4930$)".
			plusPrefixed = ESCAPE_PATTERN + plusPrefixed;
		}

		// Matching exactly all digits. Not an substring.
		regExNumber.append(CIRCUMFLEX_PATTERN).append(OPEN_PARENTHESIS_PATTERN)
				.append(plusPrefixed).append(DOLLAR_PATTERN)
				.append(CLOSE_PARENTHESIS_PATTERN);

		return regExNumber.toString();
	}

}
