// Stand-in for the PBX core: the source of a caller ID.
package de.starface.callhandling.enums;

public enum CallerIdType {
    MODULE
}
