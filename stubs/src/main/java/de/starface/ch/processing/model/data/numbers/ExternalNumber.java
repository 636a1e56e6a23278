// Stand-in for the PBX core: an external phone number with the codes of its number block and the numbering plan of its country.
package de.starface.ch.processing.model.data.numbers;

import java.util.regex.Pattern;

import de.starface.ch.processing.model.data.PhoneNumber;

import lombok.Getter;
import lombok.Setter;

public class ExternalNumber extends PhoneNumber {

    private final String exitCode;
    @Getter
    private final String countryCode;
    private final String localAreaCode;
    private final int id;
    @Getter
    @Setter
    private String trunkCode;
    @Setter
    private boolean optionalTrunkCode;
    @Setter
    private Pattern numberingPlanRegex;
    @Setter
    private String areaCodeReplacement;

    public ExternalNumber(String exitCode, String countryCode, String localAreaCode, String number, int id) {
        super(number);
        this.exitCode = exitCode;
        this.countryCode = countryCode;
        this.localAreaCode = localAreaCode;
        this.id = id;
    }
}
