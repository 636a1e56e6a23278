/*
 * Error-level entry for a syntax error, with the caller's text and the info key
 * "module.syntaxError".
 */
package de.galvimex.starface.module.core.model.errors;

public class SyntaxError extends BasicError {
    private static final long serialVersionUID = 1L;

    public SyntaxError(String text) {
        super(text, "module.syntaxError", BasicError.Level.ERROR);
    }

}
