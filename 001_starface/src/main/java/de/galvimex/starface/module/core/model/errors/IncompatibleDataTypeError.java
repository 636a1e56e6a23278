/*
 * Error-level entry for incompatible data types, with the caller's text and the info key
 * "module.incompatibleDataType".
 */
package de.galvimex.starface.module.core.model.errors;

public class IncompatibleDataTypeError extends BasicError {
    private static final long serialVersionUID = 1L;

    public IncompatibleDataTypeError(String text) {
        super(text, "module.incompatibleDataType", BasicError.Level.ERROR);
    }

}
