// Stand-in for the PBX core: a phone number as the call handling resolves it, with the country code apart.
package de.starface.ch.utils;

import org.apache.commons.lang3.StringUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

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
     * @return the region of the country code, e.g. "DE" for "49"; "" without country
     */
    public String getShortCountry() {
        if (!StringUtils.isNumeric(countryCode) || countryCode.isEmpty()) {
            return "";
        }
        String region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(countryCode));
        return PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY.equals(region) || "ZZ".equals(region) ? "" : region;
    }

    /**
     * @return e.g. "+49301234", or the bare number when it has no country
     */
    public String toPlusPrefixedString() {
        return StringUtils.isEmpty(countryCode) ? number : "+" + countryCode + number;
    }
}
