/*
 * Turns do-not-disturb on or off for one user. execute fetches the module business object from the
 * runtime provider and forwards the user id and the flag in a single call, with no output and no
 * catch.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

@Function(name = "UserState.SetDND", description = "Sets the do-not-disturb setting of a user")
public class SetDND implements IAGIJavaExecutable {

  @InputVar(
    label = "User",
    description = "User to set the DND setting of",
    type = VariableType.STARFACE_USER
  )
  public int userId;

  /**
   * Defaults to true, so an unset flag enables the setting.
   */
  @InputVar(label = "activate", description = "New value of the setting")
  public boolean activate = true;

  @Override
  public void execute(final IAGIRuntimeEnvironment context) throws Exception {
    context
        .provider()
        .fetch(ModuleBusinessObject.class)
        .setDNDSetting(
          userId,
          activate
      );
  }

}
