/*
 * Callback contract for watching the module registry, covering startup, preparation for shutdown,
 * and the removal or update of modules and module instances.
 */
package de.galvimex.starface.module.core;

import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleInstance;

public interface IModuleRegistryListener {
	public void started();

	public void prepareForShutdown();

	public void moduleRemoved(Module module);

	public void moduleInstanceRemoved(ModuleInstance instance);

	public void moduleUpdated(Module module);

	public void moduleInstanceUpdated(ModuleInstance instance);
}
