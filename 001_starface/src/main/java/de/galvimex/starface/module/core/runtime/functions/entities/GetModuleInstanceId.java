/*
 * Returns the id of the module instance named in the current invocation info, copied into the
 * single output moduleInstanceId.
 */
package de.galvimex.starface.module.core.runtime.functions.entities;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(description = "Returns the ID of the currently executing module instance.")
public class GetModuleInstanceId implements IBaseExecutable {

    @OutputVar(label = "Instance ID", description = "The ID of the currently executing module instance.")
    public String moduleInstanceId = "";

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Replaces the empty-string default unconditionally, so a null id from the instance
        // becomes the output.
        this.moduleInstanceId = context.getInvocationInfo().getModuleInstance().getId();
    }

}
