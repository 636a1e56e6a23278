// Stand-in for the PBX core: one login of a user on the PBX's chat server, over a Smack TCP connection.
package de.starface.com.xmpp.smack;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * Connects and logs in the user with the given resource. With {@code reconnect} the connection is
 * made again after it broke off, until {@link #abortConnects()}.
 */
public class XmppConnector {

    private final XMPPTCPConnection connection;
    private final String user;
    private final String resource;
    private final String password;
    private final boolean reconnect;

    public XmppConnector(XMPPTCPConnection connection, String user, String resource, String password, boolean reconnect) {
        this.connection = connection;
        this.user = user;
        this.resource = resource;
        this.password = password;
        this.reconnect = reconnect;
    }

    /**
     * The chat server runs on the PBX itself with its own certificate, so that certificate is
     * trusted without a check of its issuer or host name.
     */
    public static void setSecuritySettingsOnConnectionBuilder(XMPPTCPConnectionConfiguration.Builder builder) {
        builder.setCustomX509TrustManager(new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        });
        builder.setHostnameVerifier((host, session) -> true);
    }

    public void startConnects() throws XmppConnectionException {
        try {
            connection.connect().login(user, password, org.jxmpp.jid.parts.Resourcepart.from(resource));
        } catch (SmackException | IOException | XMPPException | InterruptedException e) {
            throw new XmppConnectionException("Connecting " + user + " to the chat server failed", e);
        }
        if (reconnect) {
            ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
        }
    }

    public boolean isConnected() {
        return connection.isConnected() && connection.isAuthenticated();
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    public void disconnect() {
        connection.disconnect();
    }

    public void abortConnects() {
        ReconnectionManager.getInstanceFor(connection).disableAutomaticReconnection();
    }
}
