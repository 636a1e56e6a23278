/*
 * Sends one text message from the chatbot connection to a user identified by login id. The
 * recipient address is built from that id, the server's XMPP domain and the fixed resource
 * STARFACE. The connection state is only logged before sending, not required.
 */
package de.galvimex.starface.module.core.runtime.functions.chat;

import de.starface.com.xmpp.smack.XmppConnector;
import de.starface.integration.openfire.OpenfireServices;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jxmpp.jid.impl.JidCreate;

@Function(description = "Send a chat message to a user.")
public class ChatMessage implements IBaseExecutable {

  @InputVar(label = "Chat connection", valueByValueAllowed = false, type = VariableType.CHAT_CONNECTION, description = "Established chat connection.")
  public XmppConnector chatConnection;

  @InputVar(label = "Recipient", description = "Target chat user. Specify the login id or Active Directory login.")
  public String xmppTo = "";

  @InputVar(label = "Chat Text", description = "Text to send to the recipient.")
  public String xmppChatMessage = "";

  /**
   * Holds the connection of the latest execute call and is read only within execute.
   */
  private XMPPConnection connection;

  @Override
  public void execute(IRuntimeEnvironment context) throws Exception {

    OpenfireServices openfireServices = context.provider().fetch(OpenfireServices.class);
    String xmppDomain = openfireServices.getXmppDomain();

    // chatConnection is dereferenced before the recipient check, so a missing connection fails
    // here even when no recipient is given.
    connection = chatConnection.getConnection();
    if (xmppTo.isEmpty()) {
      context.getLog().warn("No recipient provided, sending message aborted");
      return;
    }

    if (connection.isConnected()) {
      context.getLog().debug("Connection is established {}", connection.getUser());
    } else {
      context.getLog().debug("Connection is not established");
    }

    ChatManager chatmanager = ChatManager.getInstanceFor(connection);
    // For the login id "user1", the address string becomes "user1@" + domain + "/STARFACE".
    Chat newChat = chatmanager.chatWith(JidCreate.entityBareFrom(xmppTo + "@" + xmppDomain + "/STARFACE"));
    // The message carries the connection's own user address as its sender.
    Message newMessage = StanzaBuilder.buildMessage()
                                      .setBody(xmppChatMessage)
                                      .from(JidCreate.from(connection.getUser()))
                                      .build();
    newChat.send(newMessage);
    context.getLog().debug("Message sent");
  }
}
