// Stand-in for the PBX core: the form in which a line sends a number, shown for "0049 30 1234" (exit code 00, country 49, trunk code 0).
package de.starface.ch.processing.model.enums;

public enum NumberFormat {
    /** 49301234 */
    NOPREFIX,
    /** +49301234 */
    PLUS,
    /** 0049301234 */
    INTERNATIONAL,
    /** 0301234, for numbers of the line's own country */
    NATIONAL
}
