/*
 * Error-level entry built from the caller's text alone, so its info key stays null.
 */
package de.galvimex.starface.module.core.model.errors;

public class NotMultithreadSafe extends BasicError {
    private static final long serialVersionUID = 1L;

    public NotMultithreadSafe(String text) {
        super(text, BasicError.Level.ERROR);
    }

}
