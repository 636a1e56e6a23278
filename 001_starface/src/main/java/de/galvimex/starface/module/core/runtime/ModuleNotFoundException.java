/*
 * Signals a missing module through its type; it carries only a message.
 */
package de.galvimex.starface.module.core.runtime;

import de.galvimex.starface.module.core.model.ModuleException;

public class ModuleNotFoundException extends ModuleException{
	private static final long serialVersionUID = 1L;

	public ModuleNotFoundException(String message) {
		super(message);
	}
}
