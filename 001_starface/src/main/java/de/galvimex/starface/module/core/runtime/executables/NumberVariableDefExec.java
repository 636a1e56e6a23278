/*
 * Deprecated variable definition whose default value is the number zero; the rest of the
 * definition behaviour comes from VarDefExec.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.statement.NumberVariableDefinitionStatement;

@Deprecated
final class NumberVariableDefExec extends VarDefExec
{

    NumberVariableDefExec(ContainerExec<? extends ExecutableContainer> parent,
            NumberVariableDefinitionStatement definition) throws SyntaxErrorException
    {
        super(parent, definition);
    }

    @Override
    protected Object createDefaultValue()
    {
        return Double.valueOf(0);
    }

}
