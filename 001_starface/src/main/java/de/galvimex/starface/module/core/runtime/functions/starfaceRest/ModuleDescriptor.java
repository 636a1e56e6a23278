package de.galvimex.starface.module.core.runtime.functions.starfaceRest;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

/**
 * Provides a basic description for the STARFACE REST API functions module.
 *
 */
public class ModuleDescriptor implements IModuleDefinition {

	@Override
	public String getId() {
		// Fixed identifier for this module, kept separate from the display name returned by
		// getName.
		return "starface.rest";
	}

	@Override
	public String getName() {
		return "STARFACE.REST";
	}

	@Override
	public String getDescription() {
		return "This package provides functions from the STARFACE REST API.";
	}

}
