/*
 * Looks up a user's chat presence and publishes it as a string output. execute takes the module
 * business object from the runtime provider and assigns its answer directly. The empty-string
 * default survives only when the lookup throws, because the exception leaves execute before the
 * assignment.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(name = "UserState.GetChatPresence", description = "Gets the chat presence of a user")
public class GetChatPresence implements IAGIJavaExecutable {

  @InputVar(
    label = "User",
    description = "User to get the chat presence of",
    type = VariableType.STARFACE_USER
  )
  public int userId;

  @OutputVar(label = "Chat presence")
  public String chatPresence = "";

  @Override
  public void execute(final IAGIRuntimeEnvironment context) throws Exception {
    // The user id input is forwarded without any range check.
    chatPresence =
        context
            .provider()
            .fetch(ModuleBusinessObject.class)
            .getChatPresence(userId);
  }

}
