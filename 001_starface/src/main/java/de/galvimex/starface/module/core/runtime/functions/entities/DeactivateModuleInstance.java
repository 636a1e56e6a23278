/*
 * Switches off the module instance that is running this function. execute pauses the registry's
 * entry point executor and fetches the instance for editing by the invoking instance's id. It
 * deactivates the instance when one is found, and restarts the executor in a finally block so
 * execution resumes even if the lookup or deactivation throws.
 */
package de.galvimex.starface.module.core.runtime.functions.entities;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ModuleInstanceProject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(name = "DeactivateModuleInstance", description = "Deactivate this module instance.", visibility = Visibility.Public)
public class DeactivateModuleInstance implements IBaseExecutable{

    /**
     * Set true only when an editable instance was found and deactivated; if an exception is thrown
     * it stays false.
     */
    @OutputVar(label = "Success", type = VariableType.BOOLEAN, description = "Points out the success of the " +
            "performed operation.")
    public boolean successful;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {

        ModuleRegistry moduleRegistry = context.provider().fetch(ModuleRegistry.class);
        //Stop entrypoint execution while the instance is deactivated
        moduleRegistry.stopEntryPointExecutor();
        try {

        ModuleInstanceProject instance = moduleRegistry.getInstance4Edit(context.getInvocationInfo().getModuleInstance
                ().getId());
        // A null result means the registry returned no editable instance for this id, which is
        // reported as failure without an exception.
        if (instance != null) {
            context.getLog().debug("Deactivating module instance " + context.getInvocationInfo().getModuleInstance().getId());
            // Passing false to activateModuleInstance is what performs the deactivation.
            moduleRegistry.activateModuleInstance(instance, false);
            this.successful = true;
        } else {
            this.successful = false;
        }

        } finally {
        //Reenable entrypoint execution
        moduleRegistry.startEntryPointExecutor();
        }

    }
}
