// Stand-in for the PBX core: the form in which an ISDN line delivers the numbers of incoming calls (as NumberFormat for outgoing ones).
package de.starface.core.asterisk.config.helpers;

public enum IncomingCallNumberFormat {
    NOPREFIX,
    PLUS,
    INTERNATIONAL,
    NATIONAL
}
