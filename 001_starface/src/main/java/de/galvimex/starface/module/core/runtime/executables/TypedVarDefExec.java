/*
 * Defines a typed local variable. At build time a by-reference initial value is resolved from a
 * visible variable's name to that variable's id, failing early if it is missing. At run time the
 * value is read by id or taken literally, cast to the declared type and defined in the local
 * namespace.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.statement.TypedVariableDefinition;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;
import de.galvimex.starface.module.core.runtime.VariableNotFoundException;

import org.apache.commons.lang3.StringUtils;

final class TypedVarDefExec extends BaseExec<TypedVariableDefinition>
{

    /**
     * Variable built once from the definition; for references its value holds the source id after
     * construction.
     */
    private Variable variable;

    TypedVarDefExec(ContainerExec<? extends ExecutableContainer> parent, TypedVariableDefinition definition)
            throws SyntaxErrorException
    {
        super(parent, definition);
        variable = definition.createVariable();
        // A by-reference variable with a blank value skips this lookup and keeps its value
        // unchanged.
        if (variable.getValueByReference() && StringUtils.isNotBlank(variable.getValue()))
        {
            Variable source = definition.findVisibleVariable(variable.getValue());
            if (source == null)
            {
                // An unknown source name fails when the statement is built, before any execution.
                throw new VariableNotFoundException(definition, variable.getName(), variable.getValue());
            }
            // Storing the id lets each execution look up the source without a name search.
            variable.setValue(source.getId());
        }
    }

    @Override
    protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception
    {
        Object val = null;
        if (variable.getValueByReference())
        {
            val = context.getLocalNamespace().getVariableValue(variable.getValue());
        }
        else
        {
            val = variable.getValue();
        }
        // Both literal and referenced values go through the type's cast, so a referenced value of
        // another type is converted before it is stored.
        val = variable.getType().cast(val);
        context.getLocalNamespace().defineVariable(variable.getId(), val);
        return null;
    }

}
