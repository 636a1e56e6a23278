/*
 * Runs a block under a fair ReentrantLock shared by every execution of the same statement. The
 * lock lives in the instance scope map or the module scope map, keyed by the statement id, so the
 * choice of scope decides which runs exclude each other.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.statement.SynchronizedBlockStatement;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;
import de.galvimex.starface.module.core.runtime.VariableScope;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

public class SynchronizeBlockExec extends ContainerExec<SynchronizedBlockStatement> {

    SynchronizeBlockExec(ContainerExec<? extends ExecutableContainer> parent, SynchronizedBlockStatement container) throws SyntaxErrorException {
        super(parent, container);
    }

    @Override
    protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {

        // The first input variable selects the scope; a statement without inputs fails here with
        // IndexOutOfBoundsException.
        Variable variable = getDefinition().getInputVars().get(0);
        Map<Object, Object> varContext;
        // Only the exact text "instance" selects instance scope; any other value, including null,
        // selects module scope.
        if (StringUtils.equals("instance", variable.getValue())) {
            varContext = context.getScope(VariableScope.Instance);
        } else {
            varContext = context.getScope(VariableScope.Module);
        }

        ReentrantLock lock;
        // Locking the scope map makes the get and put one step, so two threads arriving at the
        // same time cannot each create their own lock.
        synchronized (varContext) {
            lock = (ReentrantLock) varContext.get(getDefinition().getId());
            if (lock == null) {
                // Fair mode hands the lock to waiting threads in arrival order.
                lock = new ReentrantLock(true);
                varContext.put(getDefinition().getId(), lock);
            }
        }

        // Waits interruptibly, so an interrupted thread gets InterruptedException instead of
        // blocking.
        lock.lockInterruptibly();

        try {
            return super.executeImpl(context);
        } finally {
            // Released in finally, so an exception or RETURN from the body cannot leave the lock
            // held.
            lock.unlock();
        }
    }
}
