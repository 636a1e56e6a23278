/*
 * Warning-level error about an entry point function with variables, using the caller's text and
 * the info key "module.EntryPointFunctionWithVariables".
 */
package de.galvimex.starface.module.core.model.errors;

public class EntryPointFunctionWithVariablesWarning extends BasicError {
    private static final long serialVersionUID = 1L;

    public EntryPointFunctionWithVariablesWarning(String text) {
        super(text, "module.EntryPointFunctionWithVariables", BasicError.Level.WARNING);
    }

}
