/*
 * Quick fix that clears a variable by setting its value to an empty string; when constructed with
 * a null variable, performing it does nothing.
 */
package de.galvimex.starface.module.core.model.errors.fixes;

import de.galvimex.starface.module.core.model.Variable;

public class DereferenceQuickFix implements QuickFix
{

    private Variable _variable;

    public DereferenceQuickFix(Variable variable)
    {
        _variable = variable;
    }

    @Override
    public void performFix() throws Exception
    {
        if (_variable != null)
        {
            _variable.setValue("");
        }
    }

    @Override
    public String getName()
    {
        return "Dereference Variable";
    }

}
