// Stand-in for the PBX core: the client API's error for an access the account is not allowed.
package de.starface.integration.uci.java.v30.exceptions;

public class UciIllegalAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public UciIllegalAccessException(String message) {
        super(message);
    }
}
