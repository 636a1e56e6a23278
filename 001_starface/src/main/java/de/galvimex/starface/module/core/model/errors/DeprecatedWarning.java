/*
 * Warning-level error for deprecated elements, carrying the caller's text and the info key
 * "module.deprecated".
 */
package de.galvimex.starface.module.core.model.errors;

public class DeprecatedWarning extends BasicError {
    private static final long serialVersionUID = 1L;

    public DeprecatedWarning(String text) {
        super(text, "module.deprecated", BasicError.Level.WARNING);
    }

}
