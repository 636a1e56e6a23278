/*
 * Warning-level error whose text is built from the variable's name, e.g. "Variable 'x' is not
 * cloneable", with no info key; a null variable throws NullPointerException.
 */
package de.galvimex.starface.module.core.model.errors;

import de.galvimex.starface.module.core.model.Variable;

public class NotCloneableWarning extends BasicError {
    private static final long serialVersionUID = 1L;

    public NotCloneableWarning(Variable variable) {
        super("Variable '" + variable.getName() + "' is not cloneable", BasicError.Level.WARNING);
    }

}
