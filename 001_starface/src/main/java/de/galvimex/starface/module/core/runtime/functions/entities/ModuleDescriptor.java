/*
 * Supplies the fixed ID, display name and description under which the entity functions of this
 * package are grouped, with each getter returning a constant.
 */
package de.galvimex.starface.module.core.runtime.functions.entities;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

@SuppressWarnings ("unused")
public class ModuleDescriptor implements IModuleDefinition {
	@Override
	public String getId() {
		return "starface.entities";
	}

	@Override
	public String getName() {
		return "STARFACE Entities";
	}

	@Override
	public String getDescription() {
		return "This package provides functions to access STARFACE entities.";
	}
}
