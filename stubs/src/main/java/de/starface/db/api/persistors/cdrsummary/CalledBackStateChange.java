// Stand-in for the PBX core: how storing the called-back flag changed a call list entry.
package de.starface.db.api.persistors.cdrsummary;

public enum CalledBackStateChange {
    CREATED,
    MODIFIED,
    CLEARED
}
