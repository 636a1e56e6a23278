// Stand-in for the PBX core: the announcement a voicemail box plays before the caller leaves a message.
package de.starface.ch.routing.bo.api;

public enum AnnounceType {
    BUSY,
    UNAVAILABLE
}
