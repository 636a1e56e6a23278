/*
 * Sets a user's primary phone by handing the user id and phone string unchanged to
 * ModuleBusinessObject.setPrimaryPhone, fetched from the runtime's provider.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

@Function(name = "Phone.SetPrimaryPhone", description = "Sets the primary phone of an account")
public class SetPrimaryPhone implements IAGIJavaExecutable {

  /**
   * The id selected as a STARFACE user is passed on as is, with no existence check here.
   */
  @InputVar(label = "User", description = "User to set a primary phone of", type = VariableType.STARFACE_USER)
  public int userId;

  /**
   * Defaults to empty and is not validated here, so an unset phone reaches setPrimaryPhone as an
   * empty string.
   */
  @InputVar(label = "Phone", description = "New primary phone to set")
  public String primaryPhone = "";

  @Override
  public void execute(IAGIRuntimeEnvironment context) throws Exception {
    context.provider().fetch(ModuleBusinessObject.class).setPrimaryPhone(userId, primaryPhone);
  }

}
