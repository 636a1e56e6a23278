// Stand-in for the PBX core: the result of a call step as stored in the call data records.
package de.starface.ch.processing.model.enums;

public enum CDRCallResult {
    UNKNOWN
}
