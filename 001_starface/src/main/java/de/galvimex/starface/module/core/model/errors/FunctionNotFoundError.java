/*
 * Error-level entry for a function that cannot be found, with the caller's text and the info key
 * "module.functionNotFoundError".
 */
package de.galvimex.starface.module.core.model.errors;

public class FunctionNotFoundError extends BasicError {
    private static final long serialVersionUID = 1L;

    public FunctionNotFoundError(String text) {
        super(text, "module.functionNotFoundError", BasicError.Level.ERROR);
    }

}
