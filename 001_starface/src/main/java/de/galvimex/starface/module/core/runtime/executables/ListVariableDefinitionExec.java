/*
 * Deprecated variable definition whose default value is an empty ArrayList; the rest of the
 * definition behaviour comes from VarDefExec.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.statement.ListVariableDefinitionStatement;

import java.util.ArrayList;

@Deprecated
final class ListVariableDefinitionExec extends VarDefExec
{

    ListVariableDefinitionExec(ContainerExec<? extends ExecutableContainer> parent,
            ListVariableDefinitionStatement definition) throws SyntaxErrorException
    {
        super(parent, definition);
    }

    @Override
    protected Object createDefaultValue()
    {
        return new ArrayList<>();
    }

}
