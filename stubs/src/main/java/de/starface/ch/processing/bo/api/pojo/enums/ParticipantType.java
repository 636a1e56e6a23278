// Stand-in for the PBX core: who a participant of a call is.
package de.starface.ch.processing.bo.api.pojo.enums;

public enum ParticipantType {
    UNKNOWN,
    EXTERN,
    USER
}
