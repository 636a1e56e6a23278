/*
 * Deprecated variable definition whose default value is an empty HashMap; the rest of the
 * definition behaviour comes from VarDefExec.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.statement.MapVariableDefinitionStatement;

import java.util.HashMap;

@Deprecated
final class MapVariableDefinitionExec extends VarDefExec
{

    MapVariableDefinitionExec(ContainerExec<? extends ExecutableContainer> parent,
            MapVariableDefinitionStatement definition) throws SyntaxErrorException
    {
        super(parent, definition);
    }

    @Override
    protected Object createDefaultValue()
    {
        return new HashMap<>();
    }

}
