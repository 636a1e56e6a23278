package de.galvimex.starface.module.core.runtime;

import de.galvimex.starface.module.core.model.ModuleException;

/**
 * ExitException wirkt wie eine Aufforderung, das ausführende Modul zu beenden.
 *  
 */
public class ExitException extends ModuleException {
	/**
	 * Only the implicit no-argument constructor exists, so it carries no message or cause.
	 */
	private static final long serialVersionUID = 1L;	
}
