// Stand-in for the PBX core: where a call forward sends the call.
package de.starface.domainobjects.enums;

public enum ForwardTarget {
    CALLNUMBER,
    VOICEMAILBOX
}
