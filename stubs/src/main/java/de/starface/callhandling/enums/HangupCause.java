// Stand-in for the PBX core: the cause given when a channel is hung up.
package de.starface.callhandling.enums;

public enum HangupCause {
    NORMAL_CLEARING,
    USER_BUSY
}
