/*
 * Tells whether one user is logged on to one group. The account id and the group id go to a single
 * business-object query obtained from the runtime provider, and its boolean answer becomes the
 * output.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(name = "Group.GetGroupLogon", description = "Gets the group logon state of a user")
public class GetGroupLogon implements IAGIJavaExecutable {

  @InputVar(
    label = "User",
    description = "User whose state to get",
    type = VariableType.STARFACE_USER
  )
  public int accountId;

  /**
   * Group ids are strings here, unlike the integer account id; the empty default is passed as is
   * when no group is set.
   */
  @InputVar(
    label = "Group",
    description = "Group for which to get the state",
    type = VariableType.STARFACE_GROUP
  )
  public String groupId = "";

  @OutputVar(label = "Logged on")
  public boolean loggedOn;

  @Override
  public void execute(final IAGIRuntimeEnvironment context) throws Exception {
    loggedOn =
        context
            .provider()
            .fetch(ModuleBusinessObject.class)
            .getGroupLogonSetting(accountId, groupId);
  }

}
