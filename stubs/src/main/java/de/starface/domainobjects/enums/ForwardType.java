// Stand-in for the PBX core: the kind of a call forward of a phone number.
package de.starface.domainobjects.enums;

public enum ForwardType {
    ALWAYS,
    BUSY,
    TIMEOUT
}
