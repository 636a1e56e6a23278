/*
 * Returns the name of the module instance behind the current invocation by reading it from the
 * invocation info into moduleInstanceName.
 */
package de.galvimex.starface.module.core.runtime.functions.entities;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(description = "Returns the name of the currently executing module instance.")
public class GetModuleInstanceName implements IBaseExecutable {

    @OutputVar(label = "Name", description = "Name of the currently executing module instance.")
    public String moduleInstanceName = "";

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Overwrites the empty-string default whatever the instance returns, null included.
        this.moduleInstanceName = context.getInvocationInfo().getModuleInstance().getName();
    }
}
