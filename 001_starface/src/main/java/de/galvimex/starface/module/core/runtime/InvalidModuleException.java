package de.galvimex.starface.module.core.runtime;

import de.galvimex.starface.module.core.model.ModuleException;

/**
 * A module that cannot be loaded or used: unreadable descriptor, unsupported spec version, or
 * errors found by validation.
 */
public class InvalidModuleException extends ModuleException {

	private static final long serialVersionUID = 1L;

	public InvalidModuleException(String message) {
		super(message);
	}

	public InvalidModuleException(String message, Throwable cause) {
		super(message, cause);
	}
}
