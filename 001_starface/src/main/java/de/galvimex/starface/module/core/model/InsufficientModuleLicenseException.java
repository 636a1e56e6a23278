/*
 * Declares a ModuleException subtype without extra state, so callers can catch it on its own.
 */
package de.galvimex.starface.module.core.model;

public class InsufficientModuleLicenseException extends ModuleException {

	private static final long serialVersionUID = 1L;

}
