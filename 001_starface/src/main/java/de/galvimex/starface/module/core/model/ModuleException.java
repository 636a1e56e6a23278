/*
 * Checked exception at the root of the module system's exceptions; its constructors hand message
 * and cause straight to Exception.
 */
package de.galvimex.starface.module.core.model;

/**
 * Checked base exception of the module system.
 */
public class ModuleException extends Exception {

    private static final long serialVersionUID = 1L;

    public ModuleException() {
        super();
    }

    public ModuleException(String message) {
        super(message);
    }

    public ModuleException(String message, Throwable cause) {
        super(message, cause);
    }

    public ModuleException(Throwable cause) {
        super(cause);
    }
}
