/*
 * Asks the ModuleBusinessObject whether the user with the given id is busy and stores the answer
 * in busy. It runs with a plain IRuntimeEnvironment rather than an AGI one and logs failures at
 * error level. On failure busy keeps its previous value.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(description = "Is the user currently busy?")
public class IsUserBusy implements IBaseExecutable {

    @InputVar(type = VariableType.STARFACE_USER, label = "User", description = "The STARFACE User")
    public int userId;

    @OutputVar(label = "Busy", description = "True if the user is busy, false otherwise")
    public boolean busy;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        try {
            busy =  context.provider().fetch(ModuleBusinessObject.class).isUserBusy(userId);
        } catch (Exception e) {
            context.getLog().error("IsParkedCallUp Module", e);
        }
    }
}
