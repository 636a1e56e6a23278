/*
 * Starts a function call in the background: it copies the input values from the caller's namespace
 * into a fresh namespace of a cloned context, then schedules the call on the context, optionally
 * after a delay, and returns at once. The scheduled task creates and clears a routing context
 * around the call, records the running thread, logs failures and closes closeable variables.
 * Output variables are only defined as null in the forked namespace; nothing is copied back to the
 * caller.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.starface.bo.callhandling.events.ModuleBusinessObjectEvents;
import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.MultipleValueVariable;
import de.galvimex.starface.module.core.model.ObjectReference;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.dataType.NumberType;
import de.galvimex.starface.module.core.model.statement.DelayedForkedFunctionCallStatement;
import de.galvimex.starface.module.core.model.statement.ForkedFunctionCallStatement;
import de.galvimex.starface.module.core.runtime.ExitException;
import de.galvimex.starface.module.core.runtime.Namespace;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SerializationUtils;

public class ForkedFunctionCallExec extends BaseExec<ForkedFunctionCallStatement> {

	ForkedFunctionCallExec(ContainerExec<? extends ExecutableContainer> parent, ForkedFunctionCallStatement definition)
			throws SyntaxErrorException {
		super(parent, definition);
	}

	@Override
	protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {
		// The caller's namespace is captured before forking because input references must be read
		// from it, not from the new, empty namespace.
		Namespace oldNs = context.getLocalNamespace();

		final RuntimeEnvironmentImpl newContext = context.cloneForFork();
		final Namespace newNs = newContext.replaceLocalNamespace();
		for (Variable inputVar : this.getDefinition().getInputVars()) {
			Object val = null;
			// A multi-value input becomes a list: each entry is read by reference or taken
			// literally, nulls are dropped and the rest cast, so a null reference plus the literal
			// 5 give a one-element list.
			if (inputVar instanceof MultipleValueVariable) {
				MultipleValueVariable mvar = (MultipleValueVariable) inputVar;
				List<Object> list = new ArrayList<Object>();
				for (MultipleValueVariable.Value mval : mvar.getValues()) {
					Object ovalue = mval.byReference ? oldNs.getVariableValue(mval.value) : mval.value;
					if (ovalue != null) {
						list.add(inputVar.getType().cast(ovalue));
					}
				}
				val = list;
			} else {
				if (inputVar.getValueByReference()) {
					val = oldNs.getVariableValue(inputVar.getValue());
				} else {
					val = inputVar.getValue();
				}
				val = inputVar.getType().cast(val);
			}
			newNs.defineVariable(inputVar.getId(), val);
		}
		for (Variable outputVar : this.getDefinition().getOutputVars()) {
			newNs.defineVariable(outputVar.getId(), null);
		}

		final ObjectReference target = this.getDefinition().getTarget();
		
		long delay = 0;
		// The delay is read only for the delayed variant, by reference or as a literal number, and
		// is used as milliseconds; otherwise it stays 0.
		if (this.getDefinition() instanceof DelayedForkedFunctionCallStatement) {
			Variable delayVar = ((DelayedForkedFunctionCallStatement) this.getDefinition()).getDelayVariable();
			if (delayVar.getValueByReference()) {
				delay = NumberType.castToNumber(context.getLocalNamespace().getVariableValue(delayVar.getValue())).longValue();
			} else {
				delay = NumberType.castToNumber(delayVar.getValue()).longValue();
			}
		}
		
		context.schedule(() -> {
			try {
				ModuleBusinessObjectEvents moduleBusinessObjectEvents = StarfaceComponentProvider.getInstance().fetch(ModuleBusinessObjectEvents.class);
				moduleBusinessObjectEvents.createRoutingContext();
				
				// record the executing thread in the forked runtime's invocation info
				newContext.getInvocationInfo().setThreadName(Thread.currentThread().getName());
				// Thread name and id are taken inside the task, so they describe the thread that
				// runs the fork, not the caller.
				newContext.getInvocationInfo().setThreadId(Thread.currentThread().threadId());
				newContext.invokeFunction(target, newContext);
				return null;
			} catch (ExitException ee) {
				// an exit statement ends the forked function normally
			} catch (Exception e) {
				newContext.getLog().error("An error occurred while forked execution of function: " + target, e);
				if (newContext.getRootCause() != e) {
					newContext.getLog().error("root cause: ", newContext.getRootCause());
				}
				// Rethrown after logging, so the failure also reaches whatever runs the scheduled
				// task.
				throw e;
			} finally {
				// Runs on every exit path, ExitException included, so the forked namespace's
				// closeable variables are closed and the routing context is cleared.
				newContext.getLocalNamespace().closeCloseableVars();
				
				ModuleBusinessObjectEvents moduleBusinessObjectEvents = StarfaceComponentProvider.getInstance().fetch(ModuleBusinessObjectEvents.class);
				moduleBusinessObjectEvents.clearRoutingContext();
			}
			return null;
		}, delay, TimeUnit.MILLISECONDS);
		// Returns before the forked function has run, so the caller continues immediately.
		return null;
	}

	@SuppressWarnings("unused")
	private Object cloneValue(Variable var, Object val) {
		if (!(val instanceof Serializable)) {
			throw new IllegalArgumentException("Not cloneable value of input variable: " + var.getName() + ". Runtime value type: " + val.getClass().getName());
		}
		if (val instanceof Number || val instanceof String) {
			return val;
		}
		return SerializationUtils.clone((Serializable) val);
	}
}
