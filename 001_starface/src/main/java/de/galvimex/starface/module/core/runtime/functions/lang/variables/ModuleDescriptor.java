/*
 * Gives the variable functions their module identity to the runtime through IModuleDefinition: a
 * fixed id, display name and description.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.variables;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

public class ModuleDescriptor implements IModuleDefinition {

	@Override
	public String getId() {

		return "starface.variables";
	}

	@Override
	public String getName() {

		return "Variables";
	}

	@Override
	public String getDescription() {

		return "This package provides functions related to operations on variables.";
	}
}
