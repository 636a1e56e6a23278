/*
 * One case of a switch: it compares the parent switch's current value with this case's constant
 * and runs its body only on equality, marking the parent so a default block is skipped.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.expression.EqualExpression;
import de.galvimex.starface.module.core.model.statement.SwitchCaseStatement;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

public class SwitchCaseExecutable extends ContainerExec<SwitchCaseStatement>
{

    /**
     * The case constant, read from the definition once at construction.
     */
    private String value;

    SwitchCaseExecutable(ContainerExec<? extends ExecutableContainer> parent, SwitchCaseStatement container) throws SyntaxErrorException
    {
        super(parent, container);
        value = container.getConditionVariable().getValue();
    }

    @Override
    protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception
    {
        // The parent must be a SwitchExecutable that has already stored the value for this run.
        Object val = ((SwitchExecutable)getParent()).getValue();
        // Equality uses EqualExpression rather than equals, so the comparison follows the module
        // language's rules for mixed types.
        if (!(Boolean)(new EqualExpression()).evaluate(val, value))
            return null;
        ((SwitchExecutable)getParent()).setCaseFound(true);
        // Every matching case runs its body and sets the flag.
        return super.executeImpl(context);
    }

}
