/*
 * Logs one account on to, or off from, all its groups in one call. execute passes the account id
 * and the desired state to the module business object obtained from the runtime provider. Nothing
 * is returned or caught.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

@Function(name = "Group.SetAllGroupLogon", description = "Sets all group logon states of an account")
public class SetAllGroupLogon implements IAGIJavaExecutable {

  @InputVar(
    label = "User",
    description = "User to log on or log off",
    type = VariableType.STARFACE_USER
  )
  public int accountId;

  /**
   * Defaults to true, so leaving it unset logs the account on.
   */
  @InputVar(label = "Logged on")
  public boolean loggedOn = true;

  @Override
  public void execute(final IAGIRuntimeEnvironment context) throws Exception {
    context
      .provider()
      .fetch(ModuleBusinessObject.class)
      .setAllGroupLogonSetting(accountId, loggedOn);
  }

}
