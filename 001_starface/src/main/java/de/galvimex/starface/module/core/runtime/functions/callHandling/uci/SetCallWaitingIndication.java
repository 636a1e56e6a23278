/*
 * Switches a user's call-waiting indication on or off. execute fetches the module business object
 * from the runtime provider and passes the user id and the flag in one call, with no output and no
 * exception handling.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

@Function(name = "Phone.SetCallWaitingIndication", description = "Sets the call-waiting indication flag of a user")
public class SetCallWaitingIndication implements IAGIJavaExecutable {

  @InputVar(
    label = "User",
    description = "User to set call-waiting indication of",
    type = VariableType.STARFACE_USER
  )
  public int userId;

  /**
   * Has no explicit default, so an unset flag is false and disables the indication.
   */
  @InputVar(
    label = "Activate CWI",
    description = "Whether to enable (true), or to disable (false) the CWI"
  )
  public boolean activateCwi;

  @Override
  public void execute(final IAGIRuntimeEnvironment context) throws Exception {
    context
        .provider()
        .fetch(ModuleBusinessObject.class)
        .setCallWaitingIndication(
          userId,
          activateCwi
        );
  }

}
