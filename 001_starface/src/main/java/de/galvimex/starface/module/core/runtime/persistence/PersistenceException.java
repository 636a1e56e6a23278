package de.galvimex.starface.module.core.runtime.persistence;

/**
 * Failure of an {@link IPersister} operation; the cause is the database or serialization error.
 */
public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
