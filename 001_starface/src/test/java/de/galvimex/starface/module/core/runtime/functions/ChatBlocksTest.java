/*
 * Starts an in-process XMPP server once for the class, with a self-signed key made by keytool, and
 * logs in a plain chat user with Smack, so the chat blocks have a real server to connect a chatbot
 * to. The server's login check accepts that user by a fixed password and any other user only by
 * the password stored for chatbot logins, decrypted with the encryption component. The first test
 * connects a chatbot, sends a message and sets an auto-responder in one flow, then disconnects it
 * in a second flow that gets the connection as an input. The second test checks that a later
 * ChatConnect reuses the stored chatbot under a new name.
 */
package de.galvimex.starface.module.core.runtime.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.TestStart;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.persistence.connector.OpenfireDataHandler;
import de.starface.com.xmpp.smack.XmppConnector;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.security.EncryptionComponent;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.modules.extension.xep0054_vcardtemp.VcardTempModule;
import org.apache.vysper.xmpp.modules.extension.xep0054_vcardtemp.VcardTempPersistenceManager;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chat blocks against an XMPP server (Apache Vysper) on localhost:5222 with TLS. Like the
 * PBX's chat server, it checks a chatbot's login against the password that ChatConnect stored in
 * the PBX database; "alice" is a plain chat user.
 */
class ChatBlocksTest {

	private static final String CHAT = "starface.chat";

	/**
	 * Shared by all tests; started in startChatServer and stopped in stopChatServer.
	 */
	private static XMPPServer server;
	private static XMPPTCPConnection alice;

	/**
	 * Static, so the keystore can be written in the BeforeAll method before any test instance
	 * exists.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void startChatServer() throws Exception {
		TestStart.registry();
		Path keystore = dir.resolve("chat.jks");
		// keytool from the running JDK creates an RSA key pair with CN localhost, valid for two
		// days, in a JKS store that the server uses for TLS.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "chat", "-keyalg",
				"RSA", "-dname", "CN=localhost", "-validity", "2", "-keystore", keystore.toString(), "-storetype", "JKS", "-storepass",
				"secret", "-keypass", "secret").inheritIO().start();
		// A non-zero exit means there is no keystore, and the server could not offer TLS.
		assertEquals(0, keytool.waitFor());

		StarfaceComponentProvider provider = StarfaceComponentProvider.getInstance();
		UserAuthorization logins = new UserAuthorization() {
			@Override
			public boolean verifyCredentials(Entity jid, String password, Object credentials) {
				// Reduces the entity to its bare JID and uses the string check below.
				return verifyCredentials(jid.getBareJID().getFullQualifiedName(), password, credentials);
			}

			@Override
			public boolean verifyCredentials(String jid, String password, Object credentials) {
				// Drops the domain: helper@localhost gives helper.
				String user = jid.replaceAll("@.*", "");
				if (user.equals("alice")) {
					return "alice-pw".equals(password);
				}
				String stored = provider.fetch(OpenfireDataHandler.class).getPasswordForXmppChatbotLogin(user);
				// An empty stored password never matches; otherwise the stored value is decrypted
				// with AES and compared with the given password.
				return !stored.isEmpty() && provider.fetch(EncryptionComponent.class).decryptAes(stored).equals(password);
			}
		};
		// vCards are taken but not kept: each user has an empty one
		VcardTempPersistenceManager vcards = new VcardTempPersistenceManager() {
			@Override
			public boolean isAvailable() {
				return true;
			}

			@Override
			public String getVcard(Entity jid) {
				return null;
			}

			@Override
			public boolean setVcard(Entity jid, String vcard) {
				return true;
			}
		};
		server = new XMPPServer("localhost");
		// An instance initializer of the anonymous subclass puts both services into the registry's
		// service map.
		server.setStorageProviderRegistry(new MemoryStorageProviderRegistry() {
			{
				storageServices.put(UserAuthorization.class, logins);
				storageServices.put(VcardTempPersistenceManager.class, vcards);
			}
		});
		TCPEndpoint endpoint = new TCPEndpoint();
		endpoint.setPort(5222);
		server.addEndpoint(endpoint);
		// The keystore stream is closed once the certificate is set and start returns.
		try (FileInputStream in = new FileInputStream(keystore.toFile())) {
			server.setTLSCertificateInfo(in, "secret");
			server.start();
		}
		// The vCard module is added after start.
		server.addModule(new VcardTempModule());

		XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder().setHost("localhost").setPort(5222)
				.setXmppDomain("localhost").setSecurityMode(ConnectionConfiguration.SecurityMode.required)
				.setUsernameAndPassword("alice", "alice-pw").setResource("STARFACE");
		// Applies the security settings of the PBX's own XMPP connector to this client's builder
		// too.
		XmppConnector.setSecuritySettingsOnConnectionBuilder(builder);
		alice = new XMPPTCPConnection(builder.build());
		// the first TLS handshake of the server can take longer than Smack's 5 s on a loaded machine;
		// then the default again, which the server's missing closing tag costs on disconnect
		alice.setReplyTimeout(30_000);
		// The longer reply timeout covers connect and login only; the default is restored right
		// after.
		alice.connect().login();
		alice.setReplyTimeout(SmackConfiguration.getDefaultReplyTimeout());
	}

	@AfterAll
	static void stopChatServer() {
		alice.disconnect();
		server.stop();
	}

	@Test
	void chatbotSendsAnswersAndDisconnects() throws Exception {
		BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
		// Collects the bodies of incoming messages; the queue holds at most ten.
		ChatManager.getInstanceFor(alice).addIncomingListener((from, message, chat) -> received.add(message.getBody()));
		try (BlockFlow connect = new BlockFlow(); BlockFlow disconnect = new BlockFlow()) {
			connect.call(CHAT, "ChatConnect").in("xmppUserName", "Helper").out("chatConnector", "connection")
					.then(CHAT, "ChatMessage").ref("chatConnection", "connection").in("xmppTo", "alice").in("xmppChatMessage", "Hello Alice")
					.then(CHAT, "ChatAutoResponder").ref("chatConnection", "connection").in("responderText", "I am a bot");

			// The connection is an output of the first flow and is later handed by value to the
			// second.
			XmppConnector connection = (XmppConnector) connect.run().get("connection");

			assertTrue(connection.isConnected());
			assertEquals("Hello Alice", received.poll(10, TimeUnit.SECONDS));
			// Writes to the chatbot's own JID, so the auto-responder set in the flow answers.
			ChatManager.getInstanceFor(alice).chatWith(connection.getConnection().getUser().asEntityBareJid()).send("Hi");
			assertEquals("I am a bot", received.poll(10, TimeUnit.SECONDS));

			// The second flow declares a chat connection input and reads it by reference; run
			// fills it from the map.
			disconnect.param("connection", VariableType.CHAT_CONNECTION).call(CHAT, "ChatDisconnect").ref("chatConnection", "connection");
			disconnect.run(Map.of("connection", connection));
			assertFalse(connection.isConnected());
		}
	}

	@Test
	void chatConnectReusesTheStoredChatbot() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// ChatConnect without a user name, then a disconnect, then ChatConnect again with a
			// name. The chatbot property stored for the instance then shows the new name.
			flow.call(CHAT, "ChatConnect").out("chatConnector", "first")
					.then(CHAT, "ChatDisconnect").ref("chatConnection", "first")
					.then(CHAT, "ChatConnect").in("xmppUserName", "Renamed").out("chatConnector", "second");

			XmppConnector second = (XmppConnector) flow.run().get("second");

			assertTrue(second.isConnected());
			assertEquals("Renamed", StarfaceComponentProvider.getInstance().fetch(OpenfireDataHandler.class)
					.getXmppModuleChatbotProperty(flow.instanceId(), "name"));
			// Only the first connection is disconnected by the flow, so the second one is
			// disconnected here.
			second.disconnect();
		}
	}
}
