/*
 * Fetches a user's telephony state as a string output. The module business object comes from the
 * runtime provider and receives the user id. Its answer replaces the empty-string default
 * directly, with no mapping, null handling or catch around the call.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(name = "UserState.GetTelephonyState", description = "Gets the telephony state of a user")
public class GetTelephonyState implements IAGIJavaExecutable {

  @InputVar(
    label = "User",
    description = "User to get the telephony state of",
    type = VariableType.STARFACE_USER
  )
  public int userId;

  @OutputVar(label = "Telephony state")
  public String telephonyState = "";

  @Override
  public void execute(final IAGIRuntimeEnvironment context) throws Exception {
    // A thrown exception skips this assignment, so the output then stays empty.
    telephonyState =
        context
            .provider()
            .fetch(ModuleBusinessObject.class)
            .getTelephonyState(userId);
  }

}
