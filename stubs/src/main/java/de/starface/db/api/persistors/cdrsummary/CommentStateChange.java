// Stand-in for the PBX core: how storing a comment changed a call list entry.
package de.starface.db.api.persistors.cdrsummary;

public enum CommentStateChange {
    CREATED,
    MODIFIED,
    CLEARED
}
