package de.galvimex.starface.module.core.runtime.functions.chat;

import de.starface.com.xmpp.smack.XmppConnector;

import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;

/**
 * A thread safe mapper for XMPP connections and their chat message listeners.
 */
public class XmppChatMapper {

    /**
     * Mapper to store the connection and its message listener.
     */
    private static final ConcurrentHashMap<XmppConnector, IncomingChatMessageListener> XMPP_CONNECTION_TO_LISTENERS = new ConcurrentHashMap<>();

    /**
     * Registers the chat message listener for the given connection.
     *
     * @param xmppConnector The xmpp connection
     * @param messageListener The incoming chat message listener
     */
    public static void addMessageListener(XmppConnector xmppConnector, IncomingChatMessageListener messageListener) {
        // The map keeps the listener so removeMessageListener can detach this same instance later
        // without the caller holding on to it.
        XMPP_CONNECTION_TO_LISTENERS.put(xmppConnector, messageListener);
        ChatManager.getInstanceFor(xmppConnector.getConnection())
                .addIncomingListener(messageListener);
    }

    /**
     * Remove the message listener assigned to the given connection.
     *
     * @param xmppConnector The xmpp connection
     */
    public static void removeMessageListener(XmppConnector xmppConnector) {
        // Taking the listener out of the map first returns the instance that addMessageListener
        // stored for this connector.
        IncomingChatMessageListener messageListener = XMPP_CONNECTION_TO_LISTENERS.remove(xmppConnector);
        ChatManager.getInstanceFor(xmppConnector.getConnection())
                .removeIncomingListener(messageListener);
    }

}
