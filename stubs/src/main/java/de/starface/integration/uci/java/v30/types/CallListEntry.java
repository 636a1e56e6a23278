// Stand-in for the PBX core: an entry of an account's call list as the client API shows it.
package de.starface.integration.uci.java.v30.types;

public class CallListEntry {
}
