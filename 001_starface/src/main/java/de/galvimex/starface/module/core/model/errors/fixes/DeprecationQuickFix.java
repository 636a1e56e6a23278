/*
 * Inserts a call to a replacement function right after a given function call statement in that
 * call's parent container, then carries matching input values over from the old call to the new
 * one. Inputs are paired by name. A value is copied only when the new input's data type allows a
 * cast from the old input's data type. Single-value and multi-value variables are converted in
 * both directions. The old call stays in the container beside the new one.
 */
package de.galvimex.starface.module.core.model.errors.fixes;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.MultipleValueVariable;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.statement.AbstractFunctionCallStatement;
import de.galvimex.starface.module.core.model.statement.FunctionCallStatement;

import java.util.List;

public class DeprecationQuickFix implements QuickFix
{

    private AbstractFunctionCallStatement _functionCall;

    private Function _replacement;

    public DeprecationQuickFix(AbstractFunctionCallStatement functionCall, Function replacement)
    {
        _functionCall = functionCall;
        _replacement = replacement;
    }

    @Override
    public void performFix() throws Exception
    {
        ExecutableContainer parent = _functionCall.getParent();
        // A call without a parent belongs to no container, so nothing is inserted and the fix does
        // nothing.
        if (parent != null)
        {
            // Inserting at index + 1 places the new call directly after the old one; for example,
            // an old call at position 2 puts the replacement at position 3.
            int index = parent.getChildren().indexOf(_functionCall);
            FunctionCallStatement replacementCall = _replacement.createFunctionCall();
            parent.addChild(index + 1, replacementCall);

            for (Variable newVar : replacementCall.getInputVars())
            {
                Variable oldVar = _functionCall.getInputVar(newVar.getName());
                // New inputs with no same-named input on the old call, or whose type forbids the
                // cast, keep whatever createFunctionCall gave them.
                if (oldVar != null
                        && newVar.getType().getDataType().isCastAllowed(oldVar.getType().getDataType()))
                {
                    // Both multi-valued: the old value list is handed to the new variable as a
                    // whole.
                    if (newVar instanceof MultipleValueVariable && oldVar instanceof MultipleValueVariable)
                    {
                        ((MultipleValueVariable) newVar)
                            .setValues(((MultipleValueVariable) oldVar).getValues());
                    }
                    else if (!(newVar instanceof MultipleValueVariable)
                            && oldVar instanceof MultipleValueVariable)
                    {
                        // Multi to single: only the first entry's value and reference flag are
                        // taken, and a null or empty list leaves the new input unchanged.
                        List<MultipleValueVariable.Value> values = ((MultipleValueVariable) oldVar).getValues();
                        if (values != null && !values.isEmpty())
                        {
                            newVar.setValue(values.get(0).value);
                            newVar.setValueByReference(values.get(0).byReference);
                        }
                    }
                    else if (newVar instanceof MultipleValueVariable
                            && !(oldVar instanceof MultipleValueVariable))
                    {
                        // Single to multi: the new list is cleared and then holds exactly one
                        // entry with the old value and reference flag.
                        MultipleValueVariable.Value value = new MultipleValueVariable.Value();
                        value.value = oldVar.getValue();
                        value.byReference = oldVar.getValueByReference();

                        ((MultipleValueVariable) newVar).getValues().clear();
                        ((MultipleValueVariable) newVar).getValues().add(value);
                    }
                    else
                    {
                        // Both single-valued: the value and reference flag are copied directly.
                        newVar.setValue(oldVar.getValue());
                        newVar.setValueByReference(oldVar.getValueByReference());
                    }
                }
            }
        }
    }

    @Override
    public String getName()
    {
        return "Add replacement component \"" + _replacement.getName() + "\"";
    }

}
