package de.galvimex.starface.module.designer.resources.resource.edit.unknownResource;

import de.galvimex.starface.module.designer.resources.resource.edit.ConfigControl;

/**
 * Control for the edit form of a resource of unknown type 
 * 
 */
public class Control extends ConfigControl<UnknownResourceConfigForm> {

	/**
	 * Nothing to apply; returning true validates the module after every submit.
	 */
	@Override
	public boolean update() {
		return true;
	}
}
