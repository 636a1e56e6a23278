/*
 * Reports whether a user's always-redirect flag is set. execute fetches the module business object
 * from the runtime provider into a local variable, asks it for the flag of the given user id and
 * stores the answer in the boolean output. Exceptions are not caught.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(name = "UserState.GetRedirectAlwaysActive", description = "Gets the redirect-always-active flag of a user")
public class GetRedirectAlwaysActive implements IAGIJavaExecutable {

  /**
   * Passed as is; an unset input means 0.
   */
  @InputVar(
    label = "User",
    description = "User to get redirect-always-active flag of",
    type = VariableType.STARFACE_USER
  )
  public int userId;

  @OutputVar(label = "Redirect always active")
  public boolean redirectAlwaysActive;

  @Override
  public void execute(final IAGIRuntimeEnvironment context) throws Exception {
    final ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
    // If this call throws, the output keeps its false default.
    redirectAlwaysActive = mbo.isRedirectAlwaysActive(userId);
  }

}
