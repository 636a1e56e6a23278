/*
 * Error-level entry for a missing variable, with the info key "modules.variableNotFound" and the
 * caller's text.
 */
package de.galvimex.starface.module.core.model.errors;

public class VariableNotFoundError extends BasicError {
    private static final long serialVersionUID = 1L;

    public VariableNotFoundError(String text) {
        super(text, "modules.variableNotFound", BasicError.Level.ERROR);
    }

}
