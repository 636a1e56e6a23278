// Stand-in for the PBX core: the dialing codes of a country, e.g. country code "49" with trunk code "0".
package de.starface.ch.processing.model.data;

import lombok.Value;

@Value
public class CountryInformation {
    String countryCode;
    String trunkCode;
}
