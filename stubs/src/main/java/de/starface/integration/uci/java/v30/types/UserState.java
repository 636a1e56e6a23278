// Stand-in for the PBX core: the client API's state of a user (as shown on a function key).
package de.starface.integration.uci.java.v30.types;

public class UserState {
}
