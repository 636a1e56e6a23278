/*
 * Holds a ModuleInstance and its directory, plus an initialized flag that callers set and read.
 */
package de.galvimex.starface.module.core.runtime;

import de.galvimex.starface.module.core.model.ModuleInstance;

import java.io.File;

public class LoadedModuleInstance extends  LoadedObject<ModuleInstance>{
	private boolean initialized;
	public LoadedModuleInstance(ModuleInstance component, File dir) {
		super(component, dir);
	}
	public boolean getInitialized() {
		return initialized;
	}
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
}
