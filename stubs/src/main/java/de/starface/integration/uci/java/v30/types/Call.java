// Stand-in for the PBX core: a call as the UCI interface describes it to clients.
package de.starface.integration.uci.java.v30.types;

public class Call {
}
