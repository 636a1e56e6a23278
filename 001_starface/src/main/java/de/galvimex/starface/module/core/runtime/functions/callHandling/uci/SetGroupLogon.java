/*
 * Logs a user on to or off from a group by passing the three input values unchanged to the
 * ModuleBusinessObject fetched from the runtime's provider.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

@Function(name = "Group.SetGroupLogon", description = "Sets the group logon state of an account")
public class SetGroupLogon implements IAGIJavaExecutable {

  @InputVar(label = "User", description = "User to log on or log off", type = VariableType.STARFACE_USER)
  public int accountId;

  /**
   * Empty by default and not checked here, so an unset group reaches setGroupLogonSetting as an
   * empty string.
   */
  @InputVar(label = "Group to log on or log off", type = VariableType.STARFACE_GROUP)
  public String groupId = "";

  /**
   * Defaults to true, so an invocation that leaves this input unset logs the user on rather than
   * off.
   */
  @InputVar(label = "Logged on", description = "New value to set the logon state to")
  public boolean loggedOn = true;

  @Override
  public void execute(IAGIRuntimeEnvironment context) throws Exception {
    context.provider().fetch(ModuleBusinessObject.class).setGroupLogonSetting(accountId, groupId, loggedOn);
  }

}
