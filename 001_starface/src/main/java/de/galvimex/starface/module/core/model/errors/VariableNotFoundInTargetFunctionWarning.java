/*
 * Warning-level error for a variable not found in a target function, with the info key
 * "module.VariableNotFoundInTargetFunction".
 */
package de.galvimex.starface.module.core.model.errors;

public class VariableNotFoundInTargetFunctionWarning extends BasicError {

    private static final long serialVersionUID = 1L;

    public VariableNotFoundInTargetFunctionWarning(String text) {
        super(text, "module.VariableNotFoundInTargetFunction", BasicError.Level.WARNING);
    }

}
