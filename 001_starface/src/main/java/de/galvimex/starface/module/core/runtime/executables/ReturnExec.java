/*
 * Return statement that always produces a RETURN result with no parameter, which enclosing
 * containers and loops pass upward to end execution.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.statement.ReturnStatement;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

final class ReturnExec extends BaseExec<ReturnStatement>
{

    ReturnExec(ContainerExec<? extends ExecutableContainer> parent, ReturnStatement definition) throws SyntaxErrorException
    {
        super(parent, definition);
    }

    @Override
    protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception
    {
        // The parameter is null because this statement carries no return value.
        return new StatementResult(null, StatementResult.ResultCode.RETURN);
    }

}
