/*
 * Returns the name of the module behind the current invocation, read from the invocation info's
 * Module object into moduleName.
 */
package de.galvimex.starface.module.core.runtime.functions.entities;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(description = "Returns the name of the currently executing module.")
public class GetModuleName implements IBaseExecutable {

    @OutputVar(label = "Name", description = "Name of the currently executing module.")
    public String moduleName = "";

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Same lookup that GetModuleInfo uses for its name output, without the other three fields.
        this.moduleName = context.getInvocationInfo().getModule().getName();
    }
}
