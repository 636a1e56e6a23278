// Stand-in for the PBX core: what changed on a call list entry, as the client API reports it.
package de.starface.integration.uci.java.v30.values;

public enum CdrUpdateType {
    UNKNOWN,
    COMMENT_CREATED,
    COMMENT_MODIFIED,
    COMMENT_CLEARED,
    CALLED_BACK_CREATED,
    CALLED_BACK_MODIFIED,
    CALLED_BACK_CLEARED
}
