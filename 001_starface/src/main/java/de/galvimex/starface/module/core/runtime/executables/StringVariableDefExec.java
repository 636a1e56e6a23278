package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.statement.StringVariableDefinitionStatement;

@Deprecated
final class StringVariableDefExec extends VarDefExec
{

    StringVariableDefExec(ContainerExec<? extends ExecutableContainer> parent,
            StringVariableDefinitionStatement definition) throws SyntaxErrorException
    {
        super(parent, definition);
    }

    @Override
    protected Object createDefaultValue()
    {
        // String variables start as the empty string, not null.
        return "";
    }

}
