// Stand-in for the PBX core: the kind of a call leg; a leg of a plain call has none (null).
package de.starface.callhandling.callmodel.enums;

public enum CallLegType {
    ORIGINATE_IFMC
}
