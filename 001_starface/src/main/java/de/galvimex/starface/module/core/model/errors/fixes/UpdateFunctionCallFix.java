/*
 * Brings a function call statement's input and output variables in line with a target function,
 * pairing variables by id. For each list, call variables whose id the function no longer has are
 * removed first. Then each function variable missing from the call is added as a new Variable
 * built from it. Call variables with a matching id are left as they are, values included.
 */
package de.galvimex.starface.module.core.model.errors.fixes;

import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.statement.AbstractFunctionCallStatement;

import java.util.Iterator;

public class UpdateFunctionCallFix implements QuickFix
{

    private final AbstractFunctionCallStatement _functionCall;
    private final Function _targetFunction;

    public UpdateFunctionCallFix(AbstractFunctionCallStatement call, Function target)
    {
        _functionCall = call;
        _targetFunction = target;
    }

    @Override
    public String getName()
    {
        return "Update variables";
    }

    @Override
    public void performFix() throws Exception
    {
        // Inputs are synced first, then outputs, both against the same target function.
        updateInputVariables(_targetFunction);
        updateOutputVariables(_targetFunction);
    }

    /**
     * Example: the call has inputs with ids a and b, the function has b and c; a is removed, b is
     * kept unchanged, and c is added.
     */
    private void updateInputVariables(Function func)
    {
        // Remove inputs that are no longer required
        Iterator<Variable> iter = _functionCall.getInputVars().iterator();
        // Removing through the iterator lets the list shrink while it is being walked.
        while (iter.hasNext())
        {
            Variable callvar = iter.next();
            Variable funcvar = func.getInputVar(callvar.getId());
            if (funcvar == null)
                iter.remove();
        }

        // Add required inputs that are missing
        for (Variable funcvar : func.getInputVars())
        {
            Variable callvar = _functionCall.getInputVar(funcvar.getId());
            if (callvar == null)
            {
                // A new Variable is created from the function's variable instead of adding the
                // function's own object to the call.
                _functionCall.addInputVar(new Variable(funcvar));
            }
        }
    }

    /**
     * Same two passes as for inputs, but using the output lists and the output lookups by id.
     */
    private void updateOutputVariables(Function func)
    {
        // Remove outputs that are no longer required
        Iterator<Variable> iter = _functionCall.getOutputVars().iterator();
        while (iter.hasNext())
        {
            Variable callvar = iter.next();
            Variable funcvar = func.getOutputVar(callvar.getId());
            if (funcvar == null)
                iter.remove();
        }

        // Add required outputs that are missing
        for (Variable funcvar : func.getOutputVars())
        {
            Variable callvar = _functionCall.getOutputVar(funcvar.getId());
            if (callvar == null)
            {
                _functionCall.addOutputVar(new Variable(funcvar));
            }
        }
    }

}
