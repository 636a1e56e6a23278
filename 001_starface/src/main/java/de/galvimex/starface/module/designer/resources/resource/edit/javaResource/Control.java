package de.galvimex.starface.module.designer.resources.resource.edit.javaResource;

import de.galvimex.starface.module.designer.resources.resource.edit.ConfigControl;

/**
 * Control for the edit form of a java resource 
 * 
 */
public class Control extends ConfigControl<JavaResourceConfigForm> {

	/**
	 * Nothing to apply; returning true validates the module after every submit.
	 */
	@Override
	public boolean update() {
		return true;
	}
}
