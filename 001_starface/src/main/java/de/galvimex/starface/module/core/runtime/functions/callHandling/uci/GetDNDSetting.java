/*
 * Reports whether do-not-disturb is enabled for one user. execute obtains the module business
 * object through the runtime provider, queries the DND state for the given user and stores the
 * result in the boolean output. Any exception escapes execute, and the output then stays false.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(name = "UserState.GetDNDSetting", description = "Gets the do-not-disturb setting of a user")
public class GetDNDSetting implements IAGIJavaExecutable {

  @InputVar(
    label = "User",
    description = "User to get the DND state of",
    type = VariableType.STARFACE_USER
  )
  public int userId;

  @OutputVar(label = "DND active", description = "Whether the DND setting is enabled")
  public boolean isDndActive;

  @Override
  public void execute(final IAGIRuntimeEnvironment context) throws Exception {
    // The user id goes through unchanged; an unset input arrives as 0.
    isDndActive =
        context
            .provider()
            .fetch(ModuleBusinessObject.class)
            .getDndState(userId);
  }

}
