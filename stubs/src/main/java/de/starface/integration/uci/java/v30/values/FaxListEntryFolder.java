// Stand-in for the PBX core: a folder of the fax list in the client API.
package de.starface.integration.uci.java.v30.values;

public enum FaxListEntryFolder {
}
