/*
 * Quick fix that, when performed, sets a stored variable's type to a stored new type, and whose
 * name shows that new type's name.
 */
package de.galvimex.starface.module.core.model.errors.fixes;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;

public class ChangeVariableTypeQuickFix implements QuickFix
{
    private Variable targetVariable;

    private VariableType newType;

    public ChangeVariableTypeQuickFix(Variable targetVariable, VariableType newType)
    {
        this.targetVariable = targetVariable;
        this.newType = newType;
    }

    @Override
    public void performFix()
    {
        targetVariable.setType(newType);
    }

    @Override
    public String getName()
    {
        // newType is dereferenced here, so a null type passed to the constructor makes getName
        // throw a NullPointerException.
        return "Change variable type to " + newType.getName();
    }

}
