/*
 * Warning-level error for a differing data type, with the caller's text and the info key
 * "module.differenDataType".
 */
package de.galvimex.starface.module.core.model.errors;

public class DifferentDataTypeWarning extends BasicError {
    private static final long serialVersionUID = 1L;

    public DifferentDataTypeWarning(String text) {
        super(text, "module.differenDataType", BasicError.Level.WARNING);
    }

}
