package de.galvimex.starface.module.core;

import de.starface.license.manager.ws.generated.module.AvailableUpdate;
import de.galvimex.starface.module.core.model.Module;

/**
 * Pairs an installed module with the server's answer for it. A null update is accepted here, and
 * the download code skips such entries.
 */
public class ModuleUpdate {
	private final Module module;
	private final AvailableUpdate availableUpdate;

	public ModuleUpdate(Module module, AvailableUpdate availableUpdate) {
		this.module = module;
		this.availableUpdate = availableUpdate;
	}

	/**
	 * @return the {@link Module} that is already installed on the system
	 */
	public Module getModule() {
		return this.module;
	}

	/**
	 * @return the {@link AvailableUpdate} that is available
	 */
	public AvailableUpdate getAvailableUpdate() {
		return availableUpdate;
	}

	@Override
	public String toString() {
		return "ModuleUpdate [module=" + module + ", availableUpdate=" + availableUpdate + "]";
	}
}
