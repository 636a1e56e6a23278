/*
 * Takes a chatbot offline. It first removes the connection's listener from XmppChatMapper, then
 * sends an unavailable presence, and finally calls disconnect and abortConnects on the connector.
 */
package de.galvimex.starface.module.core.runtime.functions.chat;

import de.starface.com.xmpp.smack.XmppConnector;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StanzaBuilder;

@Function(description = "Disconnect a chat server connection.")
public class ChatDisconnect implements IBaseExecutable {

  @InputVar(label = "Chat connection", valueByValueAllowed = false, type = VariableType.CHAT_CONNECTION, description = "Established XMPP connection to disconnect.")
  public XmppConnector chatConnection;

  @Override
  public void execute(IRuntimeEnvironment context) throws Exception {

    Presence presence = StanzaBuilder.buildPresence()
                                     .ofType(Presence.Type.unavailable)
                                     .setStatus("")
                                     .build();

    try {
      // A null connection is skipped without any log entry.
      if (chatConnection != null) {
        // The listener is removed first, so incoming messages no longer reach an auto reply while
        // the connection shuts down.
        XmppChatMapper.removeMessageListener(chatConnection);
        try {
          chatConnection.getConnection().trySendStanza(presence);
        } catch (Exception e) {
          context.getLog().error("Connection can not set stanza {} ", e.getLocalizedMessage());
        }
        chatConnection.disconnect();
        chatConnection.abortConnects();
        context.getLog().debug("Connection successfully closed");
      }
    } catch (Exception e) {
      context.getLog().error("Connection not available, disconnect aborted {} ", e.getLocalizedMessage());
    }
  }

}
