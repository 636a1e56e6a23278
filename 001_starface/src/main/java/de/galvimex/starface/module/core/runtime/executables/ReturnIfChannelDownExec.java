/*
 * Conditional return: when the context reports no open channel it yields a RETURN result,
 * otherwise null, letting execution continue with the next statement.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.statement.ReturnIfChannelDownStatement;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

final class ReturnIfChannelDownExec extends BaseExec<ReturnIfChannelDownStatement>
{

    ReturnIfChannelDownExec(ContainerExec<? extends ExecutableContainer> parent,
            ReturnIfChannelDownStatement definition) throws SyntaxErrorException
    {
        super(parent, definition);
    }

    @Override
    protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception
    {
        // Lets a module stop early once the call's channel is gone, instead of running further
        // call-handling statements.
        if (!context.hasOpenChannel())
        {
            return new StatementResult(null, StatementResult.ResultCode.RETURN);
        }
        // A null result means normal flow, the same as an OK code.
        return null;
    }

}
