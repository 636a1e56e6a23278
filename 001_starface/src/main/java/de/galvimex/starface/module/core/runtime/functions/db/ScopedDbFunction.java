package de.galvimex.starface.module.core.runtime.functions.db;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;

/**
 * Base of the functions that write to the module's data storage under the access scope "Module"
 * or "Instance".
 */
public abstract class ScopedDbFunction implements IBaseExecutable {

    /**
     * @return the persister scope: the id of the running instance for "Instance", otherwise the
     *         id of its module
     */
    protected String createScope(String scope, IRuntimeEnvironment context) {
        if ("Instance".equalsIgnoreCase(scope)) {
            return context.getInvocationInfo().getModuleInstance().getId();
        }
        return context.getInvocationInfo().getModule().getId();
    }
}
