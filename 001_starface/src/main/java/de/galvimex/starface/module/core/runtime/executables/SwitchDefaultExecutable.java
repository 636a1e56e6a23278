/*
 * Default branch of a switch: it runs its body only when no case in the same switch run has
 * matched so far.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.statement.SwitchDefaultStatement;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

public class SwitchDefaultExecutable extends ContainerExec<SwitchDefaultStatement>
{
    SwitchDefaultExecutable(ContainerExec<? extends ExecutableContainer> parent, SwitchDefaultStatement container) throws SyntaxErrorException
    {
        super(parent, container);
    }

    @Override
    protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception
    {
        // Only cases that run before this block have set the flag, so it must follow the cases it
        // stands in for.
        if (!((SwitchExecutable)getParent()).getCaseFound())
            return super.executeImpl(context);
        return null;
    }

}
