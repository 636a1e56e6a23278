// Stand-in for the PBX core: the dialing codes of the countries, from libphonenumber's metadata.
package de.starface.ch.utils;

import org.apache.commons.lang3.StringUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import de.starface.ch.processing.model.data.CountryInformation;

public class CountryCodeList {

    /**
     * @param countryCode e.g. "49", "+49" or "0049"
     * @return the country with its trunk code ("" when the country has none), or null when the
     *         code is blank or belongs to no country
     */
    public static CountryInformation getCountryInformationForCountrycode(String countryCode) {
        String digits = StringUtils.stripStart(StringUtils.trimToEmpty(countryCode), "+0");
        if (digits.isEmpty() || !StringUtils.isNumeric(digits) || digits.length() > 3) {
            return null;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        String region = util.getRegionCodeForCountryCode(Integer.parseInt(digits));
        if (!util.getSupportedRegions().contains(region)) {
            return null;
        }
        return new CountryInformation(digits, StringUtils.defaultString(util.getNddPrefixForRegion(region, true)));
    }
}
