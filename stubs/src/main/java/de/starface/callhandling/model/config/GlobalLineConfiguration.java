// Stand-in for the PBX core: the system-wide line settings that phone numbers are formatted with.
package de.starface.callhandling.model.config;

/**
 * For example country code "49", exit code "0" and exit-and-country-code prefix "0049".
 */
public class GlobalLineConfiguration {

    private final String countryCode;
    private final String countryCodeReplacement;
    private final String exitCode;
    private final String exitAndCountryCodePrefix;
    private final String localAreaCode;

    public GlobalLineConfiguration(String countryCode, String countryCodeReplacement, String exitCode,
            String exitAndCountryCodePrefix, String localAreaCode) {
        this.countryCode = countryCode;
        this.countryCodeReplacement = countryCodeReplacement;
        this.exitCode = exitCode;
        this.exitAndCountryCodePrefix = exitAndCountryCodePrefix;
        this.localAreaCode = localAreaCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryCodeReplacement() {
        return countryCodeReplacement;
    }

    public String getExitCode() {
        return exitCode;
    }

    public String getExitAndCountryCodePrefix() {
        return exitAndCountryCodePrefix;
    }

    public String getLocalAreaCode() {
        return localAreaCode;
    }
}
