// Stand-in for the PBX core: the states of an outgoing fax.
package de.starface.integration.uci.java.v30.values;

public enum FaxState {
    PROCEEDING,
    WAITING,
    SENDING,
    SENT,
    BUSY,
    NOANSWER,
    NOFILE,
    NOFAX,
    FAILED
}
