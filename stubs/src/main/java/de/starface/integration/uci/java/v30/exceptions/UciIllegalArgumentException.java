// Stand-in for the PBX core: the client API's error for an argument it does not accept.
package de.starface.integration.uci.java.v30.exceptions;

public class UciIllegalArgumentException extends Exception {

    private static final long serialVersionUID = 1L;

    public UciIllegalArgumentException(String message) {
        super(message);
    }
}
