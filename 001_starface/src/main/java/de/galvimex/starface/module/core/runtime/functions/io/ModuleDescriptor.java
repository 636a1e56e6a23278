/*
 * Identifies this function library to the module runtime through a fixed id, display name and
 * description, each returned as a constant.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

/**
 * Default descriptor that describes the contents of this library.
 */
public class ModuleDescriptor implements IModuleDefinition {

	@Override
	public String getId() {
		return "starface.io";
	}

	@Override
	public String getName() {
		return "Input/Output";
	}

	@Override
	public String getDescription() {
		return "This package provides basic I/O-related functions.";
	}

}
