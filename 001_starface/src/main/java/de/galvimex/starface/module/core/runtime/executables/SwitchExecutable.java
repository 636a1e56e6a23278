/*
 * Switch statement that reads its condition variable once per execution, stores the value for its
 * case children, and clears the case-found flag before running them in order. Cases set the flag
 * on a match, and the default block reads it.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.statement.SwitchStatement;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

public class SwitchExecutable extends ContainerExec<SwitchStatement>
{
    private String varId;
    /**
     * Value of the condition variable for the current run, read by each case.
     */
    private Object value;
    /**
     * Whether any case has matched during the current run.
     */
    private boolean caseFound;

    SwitchExecutable(ContainerExec<? extends ExecutableContainer> parent, SwitchStatement definition) throws SyntaxErrorException
    {
        super(parent, definition);
        varId = definition.getConditionVariable().getValue();
    }

    public Object getValue()
    {
        return value;
    }

    public boolean getCaseFound()
    {
        return caseFound;
    }

    public void setCaseFound(boolean caseFound)
    {
        this.caseFound = caseFound;
    }

    @Override
    protected StatementResult executeImpl(RuntimeEnvironmentImpl context)
            throws Exception
    {
        Object val = context.getLocalNamespace().getVariableValue(varId);
        if (val != null && val instanceof Number)
        {
            this.value = val;
        }
        else
            this.value = val;

        // Reset before the children run, so a match from an earlier execution cannot suppress the
        // default block.
        caseFound = false;

        return super.executeImpl(context);
    }
}
