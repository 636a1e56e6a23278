/*
 * Base for expressions whose operands are a list of Variables. Validation resolves each
 * by-reference variable against the variables visible to the component. It either reports a
 * not-found error or takes over the target's name. After a copy, id changes are passed on to every
 * variable.
 */
package de.galvimex.starface.module.core.model.expression;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.errors.VariableNotFoundError;

import java.util.List;
import java.util.Map;

public abstract class ExpressionWithVariables extends Expression
{
    private static final long serialVersionUID = 4320748807286072725L;

    /**
     * Null until setVariables is called, for example by ExpressionFactory; while it is null,
     * validate and idChangesAfterCopy return at once.
     */
    private List<Variable> variables;

    protected abstract List<Variable> createInputVariables();

    public List<Variable> getVariables()
    {
        return variables;
    }

    public void setVariables(List<Variable> variables)
    {
        this.variables = variables;
    }

    @Override
    public void validate(ExecutableObject component)
    {
        if(variables == null)
        {
            return;
        }
        
        for(Variable var : variables)
        {
            if(var.getValueByReference())
            {
                // For a reference, the variable's value is the key used for the lookup, and its
                // name is only the label refreshed below.
                Variable targetVar = component.findVisibleVariable(var.getValue());
                if(targetVar == null)
                {
                    // Validation goes on after a miss, so each unresolved reference adds its own
                    // error to the component.
                    component.addError(new VariableNotFoundError("Referenced variable '" + var.getName() + "' not found"));
                }
                else
                {
                    var.setName(targetVar.getName());
                }
            }
        }
    }

    @Override
    public void idChangesAfterCopy(Map<String, String> changes)
    {
        if(variables == null)
        {
            return;
        }
        
        for(Variable var : variables)
        {
            var.idChangesAfterCopy(changes);
        }
    }
}
