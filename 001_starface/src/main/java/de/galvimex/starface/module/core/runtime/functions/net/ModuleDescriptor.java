/*
 * Describes this function package to the runtime with the fixed id "starface.net", the display
 * name "Net" and a one-sentence description; each getter returns a constant.
 */
package de.galvimex.starface.module.core.runtime.functions.net;

import de.galvimex.starface.module.core.runtime.IModuleDefinition;

public class ModuleDescriptor implements IModuleDefinition
{

	@Override
	public String getId()
	{
		return "starface.net";
	}

	@Override
	public String getName()
	{
		return "Net";
	}

	@Override
	public String getDescription()
	{
		return "This package provides functions for communication via network / internet.";
	}

}
