/*
 * Identifies the math function package to the module system with a fixed id, display name and
 * description, each getter returning the same constant string.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.math;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

public class ModuleDescriptor implements IModuleDefinition
{
	@Override
	public String getId()
	{
		return "starface.math";
	}

	@Override
	public String getName()
	{
		return "Math";
	}

	@Override
	public String getDescription()
	{
		return "This package provides functions for mathematical operations.";
	}
}
