package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

/**
 * This class provides a meta description of the experimental module.
 * 
 */
public class ModuleDescriptor implements IModuleDefinition{

	@Override
	public String getId() {
		// A fixed id for the experimental module; name and description are display text only.
		return "starface.experimental";
	}

	@Override
	public String getName() {
		return "Experimental Functions";
	}

	@Override
	public String getDescription() {
		return "This package provides experimental functions.";
	}

}
