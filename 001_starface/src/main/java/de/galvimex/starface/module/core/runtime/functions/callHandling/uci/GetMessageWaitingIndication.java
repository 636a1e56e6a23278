/*
 * Reads a user's message-waiting flag into a boolean output. execute fetches the module business
 * object from the runtime's provider, calls its MWI query with the user id and assigns the result.
 * There is no catch, so a failed query propagates to the caller and the output remains false.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(name = "MessageWaiting.GetMessageWaitingIndication", description = "Gets the message-waiting indication of a user")
public class GetMessageWaitingIndication implements IAGIJavaExecutable {

  @InputVar(
    label = "User",
    description = "User to get message-waiting indication of",
    type = VariableType.STARFACE_USER
  )
  public int userId;

  @OutputVar(label = "Message waiting-indication")
  public boolean messageWaitingIndication;

  @Override
  public void execute(final IAGIRuntimeEnvironment context) throws Exception {
    // The output label differs from the query name, but both carry the same boolean unchanged.
    messageWaitingIndication =
        context
            .provider()
            .fetch(ModuleBusinessObject.class)
            .getMwiState(userId);
  }

}
