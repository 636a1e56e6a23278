/*
 * Reads whether a user's call-waiting indication is on and exposes it as a boolean output. execute
 * fetches the module business object from the runtime's provider, passes the user input straight
 * through and stores the answer. Nothing is caught, so a failed lookup propagates out of execute
 * and the output keeps its false default.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(name = "Phone.GetCallWaitingIndication", description = "Gets the call-waiting indication flag of a user")
public class GetCallWaitingIndication implements IAGIJavaExecutable {

  @InputVar(
    label = "User",
    description = "User to get call-waiting indication of",
    type = VariableType.STARFACE_USER
  )
  public int userId;

  @OutputVar(label = "CWI active", description = "Whether the call-waiting indication is active")
  public boolean isCwiActive;

  @Override
  public void execute(final IAGIRuntimeEnvironment context) throws Exception {
    // The user id is passed unchecked, including an unset 0.
    isCwiActive =
        context
            .provider()
            .fetch(ModuleBusinessObject.class)
            .getCallWaitingIndication(userId);
  }

}
