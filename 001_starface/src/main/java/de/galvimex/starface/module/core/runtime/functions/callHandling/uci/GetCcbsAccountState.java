/*
 * Fetches a user's CCBS account state as text through the module business object supplied by the
 * runtime provider. The result of the single call replaces the empty-string default unchanged.
 * Exceptions are not caught, and when one occurs the default stays in place.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(name = "CcbsCall.GetCcbsAccountState", description = "Gets the CCBS account state of a user")
public class GetCcbsAccountState implements IAGIJavaExecutable {

  @InputVar(
    label = "User",
    description = "User to get the CCBS account state of",
    type = VariableType.STARFACE_USER
  )
  public int userId;

  @OutputVar(label = "CCBS account state")
  public String ccbsAccountState = "";

  @Override
  public void execute(final IAGIRuntimeEnvironment context) throws Exception {
    // No conversion or fallback value is applied to the returned value.
    ccbsAccountState =
        context
            .provider()
            .fetch(ModuleBusinessObject.class)
            .getCcbsAccountState(userId);
  }

}
