/*
 * Logs a chatbot account, keyed by the module instance id, in to the XMPP server and exposes the
 * resulting connector as output. execute first obtains the password through
 * getOrCreateChatbotPassword. That method either creates and stores a new account with a random
 * password, or decrypts the stored one and renames the account when the display name has changed.
 * execute then builds a TLS connection, starts connecting, announces availability and writes the
 * name into the vCard. The connector stays open until ChatDisconnect closes it.
 */
package de.galvimex.starface.module.core.runtime.functions.chat;

import de.starface.com.xmpp.smack.XmppConnectionException;
import de.starface.com.xmpp.smack.XmppConnector;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.config.ConfigComponent;
import de.starface.core.component.security.EncryptionComponent;
import de.starface.integration.openfire.AccountService;
import de.starface.integration.openfire.OpenfireServices;
import de.starface.integration.uci.v30.client.utils.EncryptionUtils;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.persistence.connector.OpenfireDataHandler;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.stringprep.XmppStringprepException;

@Function(description = "Create a connection to the chat server.")
public class ChatConnect implements IBaseExecutable {
  /**
   * Passed to XmppConnector as the resource part of the chatbot's address; ChatMessage addresses
   * recipients with the same literal.
   */
  private final String XMPP_RESOURCE = "STARFACE";

  @InputVar(label = "User name", description = "Name of the User for this chat connection. The chatbot user will be generated in the background.")
  public String xmppUserName = "STARFACE Chatbot";

  @OutputVar(label = "Chat connection", type = VariableType.CHAT_CONNECTION, description = "Established chat connection connection, active unless disconnected via the 'ChatDisconnect' function. Please close the connection after the module has finished! If not, multiple instances in the background could severely impact system performance and lead to unexpected failures.")
  public XmppConnector chatConnector;

  @Override
  public void execute(IRuntimeEnvironment context) throws Exception {

    // The module instance id is the key for every chatbot lookup below and is also handed to
    // XmppConnector together with the password.
    String instanceID = context.getInvocationInfo().getModuleInstance().getId();
    context.getLog().debug("instanceID: {}", instanceID);

    String xmppPassword = getOrCreateChatbotPassword(context, instanceID, xmppUserName);

    // A new chatbot's password is a fresh UUID string, so null can come only from the
    // existing-chatbot path; in that case chatConnector is not assigned.
    if (xmppPassword == null) {
      context.getLog().error("Error reading password from database, login aborted");
      return;
    }

    XMPPTCPConnection connection = createNewXmppConnection();
    chatConnector = new XmppConnector(connection, instanceID, XMPP_RESOURCE, xmppPassword, true);

    try {
      // A failed start is only logged, and execution continues so the checks below still run.
      chatConnector.startConnects();
    } catch (XmppConnectionException e1) {
      context.getLog().error("Failed to connect to server", e1);
    }

    // Waits a fixed 200 ms before checking the state; a connection that needs longer is reported
    // as failed here but is neither retried nor closed.
    Thread.sleep(200);
    if (!chatConnector.isConnected()) {
      context.getLog().error(() -> (this.getClass().getSimpleName() + " Not connected to server / connection failed"));
    }

    Presence presence = StanzaBuilder.buildPresence()
                                     .ofType(Presence.Type.available)
                                     .setStatus("")
                                     .build();
    // The available presence is sent regardless of the connection check above.
    connection.trySendStanza(presence);

    // The vCard is written only after a successful login. All three name fields get xmppUserName,
    // for example "STARFACE Chatbot" by default.
    if (connection.isAuthenticated()) {
      VCard myCard = VCardManager.getInstanceFor(connection).loadVCard();
      myCard.setNickName(xmppUserName);
      myCard.setFirstName(xmppUserName);
      myCard.setLastName(xmppUserName);
      VCardManager.getInstanceFor(connection).saveVCard(myCard);
      context.getLog().debug("Nickname set to: {}", xmppUserName);
    }
  }

  /**
   * Connects to the chat server of the settings xmpp.host and xmpp.port (default localhost:5222)
   * in its XMPP domain, with TLS required. XmppConnector adds its own security settings to the
   * builder.
   */
  private XMPPTCPConnection createNewXmppConnection() throws XmppStringprepException {
    StarfaceComponentProvider provider = StarfaceComponentProvider.getInstance();
    ConfigComponent config = provider.fetch(ConfigComponent.class);
    XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
    builder.setHost(config.getSetupValueForKey("xmpp.host", "localhost"))
           .setPort(config.getSetupValueAsInt("xmpp.port", 5222))
           .setXmppDomain(provider.fetch(OpenfireServices.class).getXmppDomain());

    builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

    XmppConnector.setSecuritySettingsOnConnectionBuilder(builder);
    // setSendPresence(true) makes the login itself announce presence; execute additionally sends
    // an explicit available presence with an empty status afterwards.
    builder.setSendPresence(true);
    return new XMPPTCPConnection(builder.build());
  }

  /**
   * Treats a null or empty stored "name" property as meaning no chatbot exists for this instance
   * and creates one; otherwise it reuses the stored account. Either way it returns the plain
   * password used for the login.
   */
  String getOrCreateChatbotPassword(IRuntimeEnvironment context, String instanceID, String xmppUserName)
      throws NoSuchAlgorithmException {
    OpenfireDataHandler openfireDataHandler = context.provider().fetch(OpenfireDataHandler.class);
    String existingChatbotUserName = openfireDataHandler.getXmppModuleChatbotProperty(instanceID, "name");
    boolean chatbotExists = StringUtils.isNotEmpty(existingChatbotUserName);

    String xmppPassword;
    if (!chatbotExists) {
      xmppPassword = deployNewChatbot(instanceID, xmppUserName, context);
    } else {
      xmppPassword = deployExistingChatbot(existingChatbotUserName, xmppUserName, instanceID, context);
    }

    return xmppPassword;
  }

  private String deployNewChatbot(String instanceID, String userName, IRuntimeEnvironment context)
      throws NoSuchAlgorithmException {
    AccountService accountService = context.provider().fetch(AccountService.class);
    OpenfireDataHandler openfireDataHandler = context.provider()
                                                                           .fetch(OpenfireDataHandler.class);
    EncryptionComponent encryptionComponent = context.provider()
                                                                           .fetch(EncryptionComponent.class);
    Logger log = context.getLog();

    // Both the plain password and the value EncryptionUtils derives from it are AES-encrypted
    // before storage; deployExistingChatbot later decrypts the former to log in again.
    String plainPassword = generatePassword();
    String hashedPassword = EncryptionUtils.encryptFromString(plainPassword);

    String encryptedPassword = encryptionComponent.encryptAes(plainPassword);
    String encryptedPasswordHash = encryptionComponent.encryptAes(hashedPassword);

    boolean userCreated = openfireDataHandler.setXmppModuleChatbot(instanceID, instanceID, userName,
        encryptedPasswordHash, encryptedPassword);

    log.debug("Chatbot created: {}", userCreated);

    // The account service is told about the new user and its name only when storing succeeded, but
    // the plain password is returned either way.
    if (userCreated) {
      accountService.userCreated(instanceID);
      accountService.chatbotNameChanged(instanceID, userName);
    }
    return plainPassword;
  }

  private String deployExistingChatbot(String oldUserName, String newUserName, String instanceID,
      IRuntimeEnvironment context) {
    AccountService accountServices = context.provider().fetch(AccountService.class);
    EncryptionComponent encryptionComponent = context.provider()
                                                                           .fetch(EncryptionComponent.class);
    OpenfireDataHandler openfireDataHandler = context.provider()
                                                                           .fetch(OpenfireDataHandler.class);
    Logger log = context.getLog();

    log.debug("Chatbot exists");

    // Reads back the AES-encrypted plain password written by deployNewChatbot and decrypts it for
    // this login.
    String encryptedPassword = openfireDataHandler.getPasswordForXmppChatbotLogin(instanceID);
    String plainPassword = encryptionComponent.decryptAes(encryptedPassword);

    // Rename chatbot if name changed
    if (!newUserName.equals(oldUserName)) {
      // The rename is announced to the account service even when the stored update reports
      // failure; that result goes only to the debug log.
      boolean userUpdated = openfireDataHandler.setXmppModuleChatbotName(instanceID, newUserName);
      accountServices.chatbotNameChanged(instanceID, newUserName);
      log.debug("Chatbot existed with old name, updated name to: {}", userUpdated);
    }
    return plainPassword;
  }

  /**
   * UUID.randomUUID gives a random 36-character string of hex digits and hyphens, and no stored
   * value is consulted, so each call yields a different password.
   */
  String generatePassword() {
    return UUID.randomUUID().toString();
  }

}
