/*
 * Returns the fixed ID, display name and description that identify the OpenAI function package.
 */
package de.galvimex.starface.module.core.runtime.functions.openai;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

public class ModuleDescriptor implements IModuleDefinition{

	@Override
	public String getId() {
		return "starface.openai";
	}

	@Override
	public String getName() {
		return "OpenAI <I>[Hosted in US]</I>";
	}

	@Override
	public String getDescription() {
		return "This package provides openai functions.";
	}

}
