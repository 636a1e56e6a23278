// Stand-in for the PBX core: where a redirect sends the calls.
package de.starface.integration.uci.java.v30.values;

public enum RedirectSettingDestinationType {
    PHONENUMBER,
    VOICEMAIL
}
