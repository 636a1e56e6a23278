// Stand-in for the PBX core: the settings of a line that decide how numbers are dialed on it.
package de.starface.ch.processing.bo.api.pojo.data;

import de.starface.ch.processing.model.enums.NumberFormat;

import lombok.Getter;
import lombok.Setter;

/**
 * The codes are digits without a plus, e.g. exit code "00", country code "49", trunk code "0".
 */
@Getter
@Setter
public class PojoLine {
    private String exitCode;
    private String countryCode;
    private String trunkCode;
    private String localAreaCode;
    private String numberPrefix;
    private boolean noScreening;
    private NumberFormat outgoingFormatCall;
    private NumberFormat outgoingFormatCID;
}
