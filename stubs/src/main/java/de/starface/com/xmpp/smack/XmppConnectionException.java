// Stand-in for the PBX core: a connection to the chat server could not be made.
package de.starface.com.xmpp.smack;

public class XmppConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public XmppConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
