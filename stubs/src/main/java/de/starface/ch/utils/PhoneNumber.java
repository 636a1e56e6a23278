// Stand-in for the PBX core: a phone number as the call handling resolves it, with the country code apart.
package de.starface.ch.utils;

import org.apache.commons.lang3.StringUtils;

public class PhoneNumber {

    private final String countryCode;

    private final String number;

    /**
     * @param countryCode e.g. "49", or empty for a number without country (an internal one)
     * @param number      the number without country code and trunk code, e.g. "301234"
     */
    public PhoneNumber(String countryCode, String number) {
        this.countryCode = countryCode;
        this.number = number;
    }

    /**
     * @return e.g. "+49301234", or the bare number when it has no country
     */
    public String toPlusPrefixedString() {
        return StringUtils.isEmpty(countryCode) ? number : "+" + countryCode + number;
    }
}
