/*
 * Rewrites and matches phone numbers against the Callhandling component's global line
 * configuration: exit code, country code, their combined prefix, the trunk code
 * (countryCodeReplacement) and the local area code. Every method except getPhoneNumberFromText
 * reads that configuration afresh on each call. When the component or the configuration is
 * missing, they fall back to null, an empty string or the unchanged input. The prefix detectors
 * feed createFullyQualifiedPhoneNumberForCurrentCountry, and createNumberFormats combines all the
 * helpers to list alternative spellings of one number.
 */
package de.galvimex.starface.persistence.connector.addressbook;

import de.starface.callhandling.Callhandling;
import de.starface.callhandling.model.config.GlobalLineConfiguration;
import de.starface.core.component.StarfaceComponentProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AddressBookUtils {

    /**
     * Paired by position with REPLACE_STRINGS, so the two arrays must stay the same length. Each
     * bracket, space, hyphen or slash is replaced by nothing.
     */
    private final static String[] SEARCH_STRINGS = new String[]{"(", ")", " ", "-", "/"};
    private final static String[] REPLACE_STRINGS = new String[]{"", "", "", "", ""};
    private final static String PLUS = "+";

    private AddressBookUtils() {
    }

    /**
     * Returns the configured combined prefix for a number that starts with either "+" plus the
     * country code or that combined prefix. With country code 49 and prefix 0049, both "+49301234"
     * and "0049301234" yield "0049". The exit code must be set even though it is not compared.
     */
    public static String getNationalPrefixOfCurrentCountryFromPhoneNumber(String phoneNumber) {

        if (StringUtils.isBlank(phoneNumber)) {
            return null;
        }

        Callhandling callhandling = StarfaceComponentProvider.getInstance().fetch(Callhandling.class);

        if (callhandling != null) {
    		GlobalLineConfiguration glc = callhandling.getConfigurationModelApi().getGlobalLineConfiguration();
            // Checks only for the full national prefix code
            if (glc != null &&
                    glc.getExitAndCountryCodePrefix() != null &&
                    glc.getCountryCode() != null &&
                    glc.getExitCode() != null &&
                    (StringUtils.startsWith(phoneNumber, "+" + glc.getCountryCode()) ||
                            StringUtils.startsWith(phoneNumber, glc.getExitAndCountryCodePrefix()))) {
                return glc.getExitAndCountryCodePrefix();
            }
        }
        return null;
    }

    /**
     * Applies the same test as the method above but returns the "+" form, e.g. "+49" for either
     * spelling.
     */
    public static String getPlusPrefixedNationalPrefixFromPhoneNumber(String phoneNumber) {

        if (StringUtils.isBlank(phoneNumber)) {
            return null;
        }

        Callhandling callhandling = StarfaceComponentProvider.getInstance().fetch(Callhandling.class);

        if (callhandling != null) {
    		GlobalLineConfiguration glc = callhandling.getConfigurationModelApi().getGlobalLineConfiguration();
            // Checks only for the full national prefix code
            if (glc != null &&
                    glc.getExitAndCountryCodePrefix() != null &&
                    glc.getCountryCode() != null &&
                    glc.getExitCode() != null &&
                    (StringUtils.startsWith(phoneNumber, "+" + glc.getCountryCode()) ||
                            StringUtils.startsWith(phoneNumber, glc.getExitAndCountryCodePrefix()))) {
                return PLUS + glc.getCountryCode();
            }
        }
        return null;
    }

    /**
     * Builds the trunk code plus the local area code, e.g. "0" + "30" = "030". If either part is
     * empty, lap stays null, startsWith(number, null) is false and the result is null.
     */
    public static String getLocalAreaPrefixFromPhoneNumber(String phoneNumber) {
        if (StringUtils.isBlank(phoneNumber)) {
            return null;
        }

        Callhandling callhandling = StarfaceComponentProvider.getInstance().fetch(Callhandling.class);

        if (callhandling != null) {
    		GlobalLineConfiguration glc = callhandling.getConfigurationModelApi().getGlobalLineConfiguration();
            if (glc != null) {
                String trunkCode = glc.getCountryCodeReplacement();

                String lap = null;
                if (StringUtils.isNotEmpty(trunkCode) && StringUtils.isNotEmpty(glc.getLocalAreaCode())) {
                    lap = trunkCode + glc.getLocalAreaCode();
                }
                if (StringUtils.startsWith(phoneNumber, lap)) {
                    return lap;
                }
            }
        }
        return null;
    }

    /**
     * A null input gives "" and not null. Example: "+49301234" and "0049301234" both become
     * "0301234" when the trunk code is "0".
     */
    public static String replaceNationalPrefixWithTrunkCodeOfCurrentCountry(String phoneNumber) {
        if (phoneNumber == null) {
            return "";
        }

        Callhandling callhandling = StarfaceComponentProvider.getInstance().fetch(Callhandling.class);

        if (callhandling != null) {
    		GlobalLineConfiguration glc = callhandling.getConfigurationModelApi().getGlobalLineConfiguration();
            if (glc != null &&
                    glc.getExitAndCountryCodePrefix() != null &&
                    glc.getCountryCodeReplacement() != null &&
                    glc.getCountryCode() != null) {

                String needle = glc.getExitAndCountryCodePrefix();
                // The "+" form is preferred when it matches, because a "+49..." number does not
                // contain the exit-code prefix "0049". replaceOnce then swaps only the first
                // occurrence for the trunk code.
                if (StringUtils.startsWith(phoneNumber, "+" + glc.getCountryCode())){
                    needle = "+" + glc.getCountryCode();
                }
                phoneNumber = StringUtils.replaceOnce(phoneNumber, needle, glc.getCountryCodeReplacement());
            }
        }
        return phoneNumber;

    }

    /**
     * Returns "" instead of null when no configuration or prefix is available.
     */
    public static String getCurrentNationalPrefix() {

        Callhandling callhandling = StarfaceComponentProvider.getInstance().fetch(Callhandling.class);

        if (callhandling != null) {
    		GlobalLineConfiguration glc = callhandling.getConfigurationModelApi().getGlobalLineConfiguration();
            if (glc != null &&
                    glc.getExitAndCountryCodePrefix() != null) {
                return glc.getExitAndCountryCodePrefix();
            }
        }
        return "";

    }

    /**
     * Strips the separators and accepts only digits, optionally after one leading "+". "(030)
     * 123-45/6" gives "030123456", while "030 12a" and null or blank text give null.
     */
    public static String getPhoneNumberFromText(String text) {

        String pn = StringUtils.trimToEmpty(StringUtils.replaceEachRepeatedly(text, SEARCH_STRINGS, REPLACE_STRINGS));

        if (pn.isEmpty()) {
            return null;
        }

        boolean isNumeric = pn.startsWith(PLUS) ? StringUtils.isNumeric(pn.substring(1)) : StringUtils.isNumeric(pn);

        return isNumeric ? pn : null;

    }

    /**
     * Prepends "+" or the exit code, then the country code and, when withLocalAreaCode is true,
     * the local area code. For "1234", (true, true) gives "+49301234", (false, true) gives
     * "0049301234" and (true, false) gives "+491234". Returns null when the number already starts
     * with a national or local-area prefix, or when a needed configuration field is null.
     */
    public static String createFullyQualifiedPhoneNumberForCurrentCountry(String phoneNumber, boolean plusPrefixed, boolean withLocalAreaCode) {


        Callhandling callhandling = StarfaceComponentProvider.getInstance().fetch(Callhandling.class);

        if (callhandling != null) {
    		GlobalLineConfiguration glc = callhandling.getConfigurationModelApi().getGlobalLineConfiguration();

            if (glc != null &&
                    glc.getExitCode() != null &&
                    glc.getCountryCode() != null &&
                    glc.getLocalAreaCode() != null &&
                    AddressBookUtils.getNationalPrefixOfCurrentCountryFromPhoneNumber(phoneNumber) == null &&
                    AddressBookUtils.getLocalAreaPrefixFromPhoneNumber(phoneNumber) == null) {
                String plus = PLUS;
                if (!plusPrefixed) {
                    plus = glc.getExitCode();
                }
                String local = glc.getLocalAreaCode();
                if (!withLocalAreaCode) {
                    local = "";
                }


                return plus + glc.getCountryCode() + local + phoneNumber;

            }
        }

        return null;
    }

    /**
     * Returns null without configuration; otherwise the input comes first. Example: "+49301234"
     * gives "+49301234", "0049301234", "0301234" and "1234".
     */
    public static List<String> createNumberFormats(String phoneNumber) {

        GlobalLineConfiguration glc = getGlobalLineConfiguration();

        if (glc == null) {
            return null;
        }

        List<String> formats = new ArrayList<>();

        //number as is
        formats.add(phoneNumber);

        // Swaps a leading "+" for the exit code and the reverse, so "+49..." adds "0049..." and
        // "0049..." adds "+49...".
        if (glc.getExitCode() != null) {
            if (phoneNumber.startsWith(PLUS)) {
                formats.add(glc.getExitCode() + phoneNumber.substring(1));
            }
            if (phoneNumber.startsWith(glc.getExitCode())) {
                formats.add("+" + phoneNumber.substring(glc.getExitCode().length()));
            }
        }

        // For internationally written numbers of the own country, adds the trunk-code form and, if
        // that form starts with the local prefix and is longer than it, the bare subscriber
        // number.
        String np = getNationalPrefixOfCurrentCountryFromPhoneNumber(phoneNumber);
        if (np != null) {

            String tcpn = replaceNationalPrefixWithTrunkCodeOfCurrentCountry(phoneNumber);
            if (tcpn != null) {
                formats.add(tcpn);
                String localAreaPrefix = getLocalAreaPrefixFromPhoneNumber(tcpn);
                if (localAreaPrefix != null && !tcpn.equals(localAreaPrefix)) {
                    formats.add(StringUtils.removeStart(tcpn, localAreaPrefix));
                }
            }

        } else if (!StringUtils.startsWith(phoneNumber, PLUS) &&
                   glc.getExitCode() != null &&
                !StringUtils.startsWith(phoneNumber, glc.getExitCode())) {

            // Reached only for numbers written without "+" or exit code. "0301234" has local
            // prefix "030", so it adds "1234", "+49301234" and "0049301234".
            String localAreaPrefix = getLocalAreaPrefixFromPhoneNumber(phoneNumber);

            if (localAreaPrefix != null) {
                String subscriberNumber = StringUtils.removeStart(phoneNumber, localAreaPrefix);
                if (StringUtils.isNotEmpty(subscriberNumber)) {
                    formats.add(subscriberNumber);
                    // These calls can add null entries when the configuration lacks a local area
                    // code.
                    formats.add(AddressBookUtils.createFullyQualifiedPhoneNumberForCurrentCountry(subscriberNumber, true, true));
                    formats.add(AddressBookUtils.createFullyQualifiedPhoneNumberForCurrentCountry(subscriberNumber, false, true));
                } else {
                    // The number is exactly the local prefix, so only the country and area parts
                    // are produced.
                    formats.add(AddressBookUtils.createFullyQualifiedPhoneNumberForCurrentCountry("", true, true));
                    formats.add(AddressBookUtils.createFullyQualifiedPhoneNumberForCurrentCountry("", false, true));

                }
            } else {
                // only remove the trunk code if the number has no local area prefix
                boolean trunkPrefixed = StringUtils.isNotEmpty(glc.getCountryCodeReplacement()) &&
                        StringUtils.startsWith(phoneNumber, glc.getCountryCodeReplacement());
                // A leading trunk code means the number already carries its own area code, so none
                // is inserted. "0401234" becomes "401234" and then "+49401234"; "1234" keeps its
                // form and becomes "+49301234".
                phoneNumber = StringUtils.removeStart(phoneNumber, glc.getCountryCodeReplacement());
                if (StringUtils.isNotEmpty(phoneNumber)) {
                    String pnp = AddressBookUtils.createFullyQualifiedPhoneNumberForCurrentCountry(phoneNumber, true, !trunkPrefixed);
                    np = AddressBookUtils.createFullyQualifiedPhoneNumberForCurrentCountry(phoneNumber, false, !trunkPrefixed);

                    if (pnp != null) {
                        formats.add(pnp);
                    }
                    if (np != null) {
                        formats.add(np);
                    }
                }
            }
        }
        return formats;
    }

    /**
     * Returns null when the Callhandling component cannot be fetched.
     */
    private static GlobalLineConfiguration getGlobalLineConfiguration() {
        Callhandling callhandling = StarfaceComponentProvider.getInstance().fetch(Callhandling.class);

        if (callhandling != null) {
            return callhandling.getConfigurationModelApi().getGlobalLineConfiguration();
        }
        return null;
    }

}
