/*
 * Base for loop statements: subclasses decide through startNewRun whether another pass begins, and
 * the container body runs once per pass. A per-execution counter from getMaxLoopCount caps the
 * number of passes, and thread interruption is checked before each pass.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ModuleException;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

public abstract class LoopContainerExec<E extends ExecutableContainer> extends ContainerExec<E>
{
    LoopContainerExec(ContainerExec<? extends ExecutableContainer> parent, E container) throws SyntaxErrorException
    {
        super(parent, container);

    }

    @Override
    protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception
    {
        
        // check for the execution dead loop limit
        int iterations = getMaxLoopCount();

        // With a limit of 3, passes one to three lower the counter to 0, and a fourth true from
        // startNewRun throws ModuleException instead of running the body.
        while (startNewRun(context))
        {
            context.getLog().trace("Allowed iterations: " + iterations);

            if (iterations == 0)
            {
                throw new ModuleException("Loop iteration limit exceed");
            }
            iterations--;
            
            // Checked each pass, so an interrupted thread leaves even an endless loop.
            if (Thread.currentThread().isInterrupted())
            {
                throw new InterruptedException("Loop interrupted");
            }
            StatementResult res = super.executeImpl(context);
            if (res != null)
            {
                // BREAK ends the loop with a plain null result, RETURN is passed up so enclosing
                // containers also stop, and any other code starts the next pass.
                switch (res.getResultCode())
                {
                    case BREAK:
                        return null;
                    case RETURN:
                        return res;
                }
            }
        }
        return null;
    }

    protected abstract boolean startNewRun(RuntimeEnvironmentImpl context);

    protected abstract int getMaxLoopCount();

}
