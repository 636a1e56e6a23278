/*
 * Warning-level error for a new variable found in a target function, with the info key
 * "module.NewVariableFoundInTargetFunctionWarning".
 */
package de.galvimex.starface.module.core.model.errors;

public class NewVariableFoundInTargetFunctionWarning extends BasicError {

    private static final long serialVersionUID = 1L;

    public NewVariableFoundInTargetFunctionWarning(String text) {
        super(text, "module.NewVariableFoundInTargetFunctionWarning", BasicError.Level.WARNING);
    }

}
