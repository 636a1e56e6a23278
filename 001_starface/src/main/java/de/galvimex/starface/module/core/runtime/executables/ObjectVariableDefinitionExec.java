/*
 * Deprecated variable definition whose default value is an empty String rather than null; the rest
 * of the definition behaviour comes from VarDefExec.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.statement.ObjectVariableDefinitionStatement;

@Deprecated
final class ObjectVariableDefinitionExec extends VarDefExec
{

    ObjectVariableDefinitionExec(ContainerExec<? extends ExecutableContainer> parent,
            ObjectVariableDefinitionStatement definition) throws SyntaxErrorException
    {
        super(parent, definition);
    }

    @Override
    protected Object createDefaultValue()
    {
        return "";
    }

}
