/*
 * Registers a fixed-text auto reply on an existing XMPP chat connection. execute wraps the current
 * runtime environment in an inner listener and hands it to XmppChatMapper for that connection.
 * From then on, each incoming message passed to the listener is answered in the same chat with
 * responderText. The listener is removed through XmppChatMapper.removeMessageListener, which
 * ChatDisconnect calls.
 */
package de.galvimex.starface.module.core.runtime.functions.chat;

import de.starface.com.xmpp.smack.XmppConnector;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.EntityBareJid;

@Function(description = "Chat auto responder function. Activates an auto responder for an XMPP connection which listens to incoming messages and responds with a customized text.")
public class ChatAutoResponder implements IBaseExecutable {

  @InputVar(label = "Chat connection", valueByValueAllowed = false, type = VariableType.CHAT_CONNECTION, description = "Established chat connection (from previous chat-connect function or from scope variable if chat connector is not in the same context)")
  public XmppConnector chatConnection;

  /**
   * Text reply for when the chatbot receives a message from a user, or the user types a message and these keystroke events are passed on to the chat server
   */
  @InputVar(label = "Auto responder text", type = VariableType.STRING, description = "Text reply for when the chatbot receives a message from a user, or the user types a message and these keystroke events are passed on to the chat server")
  public String responderText = "";

  /**
   * This is an inner, non-static class, so each reply reads responderText from the owning function
   * instance at send time; the stored context is used only for logging.
   */
  class MessageListener implements IncomingChatMessageListener {
    private final IRuntimeEnvironment context;

    public MessageListener(IRuntimeEnvironment context) {
      this.context = context;
    }

    @Override
    public void newIncomingMessage(EntityBareJid from, Message message, Chat chat) {
      try {
        chat.send(responderText);
        context.getLog().debug("Autoresponse sent");
      } catch (SmackException.NotConnectedException | InterruptedException e) {
        context.getLog().error("Sending message failed: ", e);
      }

    }
  }

  @Override
  public void execute(IRuntimeEnvironment context) throws Exception {
    // execute returns right after registering, and the listener keeps its reference to context
    // beyond this call.
    MessageListener messageListener = new MessageListener(context);
    XmppChatMapper.addMessageListener(chatConnection, messageListener);
  }

}
