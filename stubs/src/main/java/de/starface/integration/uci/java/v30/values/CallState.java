// Stand-in for the PBX core: the state of a call as the UCI interface reports it.
package de.starface.integration.uci.java.v30.values;

public enum CallState {
    RINGING,
    CONNECTED,
    PARKED
}
