/*
 * Sets a user's avatar image from a path. execute fetches the module business object from the
 * runtime provider and hands it the user id and path unchanged. It produces no output and lets any
 * exception propagate.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

@Function(name = "UserState.SetAvatarImage", description = "Sets the avatar image of a user")
public class SetAvatarImage implements IAGIJavaExecutable {

  @InputVar(
    label = "User",
    description = "User to set the avatar image of",
    type = VariableType.STARFACE_USER
  )
  public int userId;

  /**
   * Defaults to an empty string, which is forwarded as is when no path is supplied.
   */
  @InputVar(label = "Image path", description = "Path to the new avatar image to set")
  public String avatarImagePath = "";

  @Override
  public void execute(final IAGIRuntimeEnvironment context) throws Exception {
    context
      .provider()
      .fetch(ModuleBusinessObject.class)
      .setAvatarImage(
        userId,
        avatarImagePath
    );
  }

}
