/*
 * Warning-level error for a changed function signature, carrying the caller's text and the info
 * key "module.signatureChanged".
 */
package de.galvimex.starface.module.core.model.errors;

public class FunctionSignatureChangedWarning extends BasicError {
    private static final long serialVersionUID = -1757676517088170803L;

    public FunctionSignatureChangedWarning(String text) {
        super(text, "module.signatureChanged", BasicError.Level.WARNING);
    }

}
