// Stand-in for the PBX core: the client API's error for a request it could not carry out.
package de.starface.integration.uci.java.v30.exceptions;

public class UciException extends Exception {

    private static final long serialVersionUID = 1L;

    public UciException(String message, Throwable cause) {
        super(message, cause);
    }
}
