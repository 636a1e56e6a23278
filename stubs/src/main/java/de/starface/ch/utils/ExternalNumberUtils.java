// Stand-in for the PBX core: converts external phone numbers between the forms that lines, users and the address book use.
package de.starface.ch.utils;

import org.apache.commons.lang3.StringUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import de.starface.callhandling.Callhandling;
import de.starface.ch.processing.bo.api.pojo.data.PojoLine;
import de.starface.ch.processing.model.data.CountryInformation;
import de.starface.core.asterisk.config.StarfaceSettingsCache;
import de.starface.core.component.StarfaceComponentProvider;

public class ExternalNumberUtils {

    private static final ExternalNumberUtils INSTANCE = new ExternalNumberUtils();

    public static ExternalNumberUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Splits off the country of a number: "+49301234" and "0049301234" (the system's exit code)
     * name it, "0301234" (trunk code) is in the system's country. Other numbers, e.g. internal
     * ones, have no country.
     */
    public PhoneNumber convertPhoneNumberToStandard(String number) {
        String cleaned = StringUtils.defaultString(cleanUpPhoneNumber(number));
        StarfaceSettingsCache settings = StarfaceComponentProvider.getInstance().fetch(StarfaceSettingsCache.class);
        String exitCode = settings.getExitCode();
        String international = null;
        if (cleaned.startsWith("+")) {
            international = cleaned.substring(1);
        } else if (StringUtils.isNotEmpty(exitCode) && cleaned.startsWith(exitCode)) {
            international = cleaned.substring(exitCode.length());
        }
        if (international != null) {
            try {
                PhoneNumberUtil util = PhoneNumberUtil.getInstance();
                Phonenumber.PhoneNumber parsed = util.parse("+" + international, null);
                return new PhoneNumber(String.valueOf(parsed.getCountryCode()), util.getNationalSignificantNumber(parsed));
            } catch (NumberParseException e) {
                return new PhoneNumber("", cleaned);
            }
        }
        CountryInformation country = CountryCodeList.getCountryInformationForCountrycode(settings.getCountryAreaCode());
        if (country != null && !country.getTrunkCode().isEmpty() && cleaned.startsWith(country.getTrunkCode())) {
            return new PhoneNumber(country.getCountryCode(), cleaned.substring(country.getTrunkCode().length()));
        }
        return new PhoneNumber("", cleaned);
    }

    /**
     * Keeps the digits and the characters "+", "*" and "#", e.g. "+49 (30) 12-34" gives
     * "+49301234".
     */
    public static String cleanUpPhoneNumber(String number) {
        return number == null ? null : number.replaceAll("[^0-9+*#]", "");
    }

    /**
     * Brings a fully qualified number ("0049301234" with the line's exit code, or "+49301234")
     * into the line's outgoing format and puts the line's number prefix in front. A number of
     * another country keeps its form; only the prefix is added.
     */
    public static String convertExtensionByLineForDialing(String extension, PojoLine line) {
        String exitCode = StringUtils.defaultString(line.getExitCode());
        String countryCode = StringUtils.defaultString(line.getCountryCode());
        String prefix = StringUtils.defaultString(line.getNumberPrefix());
        String nationalNumber = null;
        if (extension.startsWith("+" + countryCode)) {
            nationalNumber = extension.substring(1 + countryCode.length());
        } else if (!exitCode.isEmpty() && extension.startsWith(exitCode + countryCode)) {
            nationalNumber = extension.substring(exitCode.length() + countryCode.length());
        }
        if (nationalNumber == null) {
            return prefix + extension;
        }
        return prefix + switch (line.getOutgoingFormatCall()) {
            case NOPREFIX -> countryCode + nationalNumber;
            case PLUS -> "+" + countryCode + nationalNumber;
            case INTERNATIONAL -> exitCode + countryCode + nationalNumber;
            case NATIONAL -> StringUtils.defaultString(line.getTrunkCode()) + nationalNumber;
        };
    }

    /**
     * Makes "+49301234" of a number dialed from this PBX: "0049301234" (exit code), "0301234"
     * (trunk code) or "1234" (local, in the system's area "30"). The codes are the system's; a
     * number that starts with "+", or a system without country code, stays as it is.
     */
    public static String convertPhoneNumberToFullyQualifiedPhoneNumberForAddressBookEntry(String number, int accountId, Callhandling callhandling) {
        StarfaceSettingsCache settings = StarfaceComponentProvider.getInstance().fetch(StarfaceSettingsCache.class);
        String countryCode = settings.getCountryAreaCode();
        if (StringUtils.isEmpty(number) || number.startsWith("+") || StringUtils.isEmpty(countryCode)) {
            return number;
        }
        String exitCode = settings.getExitCode();
        CountryInformation country = CountryCodeList.getCountryInformationForCountrycode(countryCode);
        String trunkCode = country == null ? "" : country.getTrunkCode();
        if (StringUtils.isNotEmpty(exitCode) && number.startsWith(exitCode)) {
            return "+" + number.substring(exitCode.length());
        }
        if (!trunkCode.isEmpty() && number.startsWith(trunkCode)) {
            return "+" + countryCode + number.substring(trunkCode.length());
        }
        return "+" + countryCode + StringUtils.defaultString(settings.getLocalAreaCode()) + number;
    }
}
