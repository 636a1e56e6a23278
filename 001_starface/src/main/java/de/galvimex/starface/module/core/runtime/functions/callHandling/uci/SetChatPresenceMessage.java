/*
 * Stores a new chat presence message for a user. The function is registered under a name that
 * differs from the class name. execute fetches the module business object from the runtime
 * provider and forwards the user id and message text unchanged, returning nothing.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

@Function(name = "UserState.SetChatMessageSetting", description = "Sets the chat presence message for an account")
public class SetChatPresenceMessage implements IAGIJavaExecutable {

  @InputVar(
    label = "User",
    description = "User to set the chat presence message of",
    type = VariableType.STARFACE_USER
  )
  public int userId;

  /**
   * The empty-string default is sent as is when no message is given.
   */
  @InputVar(label = "Chat presence message", description = "New chat presence message to set")
  public String chatPresenceMessage = "";

  @Override
  public void execute(final IAGIRuntimeEnvironment context) throws Exception {
    context
      .provider()
      .fetch(ModuleBusinessObject.class)
      .setChatPresenceMessage(
        userId,
        chatPresenceMessage
      );
  }

}
