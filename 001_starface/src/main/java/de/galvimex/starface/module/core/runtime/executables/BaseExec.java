package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.runtime.InvocationInfo;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;
import de.galvimex.starface.module.core.runtime.VariableNotFoundException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Executor of one model element. Executors are built once per function body and reused run after
 * run, so state kept in fields lasts for one run only.
 */
public abstract class BaseExec<T extends ExecutableObject> implements IExecutable {

	private final ContainerExec<? extends ExecutableContainer> parent;
	private final T definition;

	protected BaseExec(ContainerExec<? extends ExecutableContainer> parent, T definition) throws SyntaxErrorException {
		this.parent = parent;
		this.definition = definition;
	}

	/**
	 * Puts the element on the call stack while it runs, and lets the debugger stop before and after
	 * it (unless the executor is not debuggable). An exception skips the after-step; the element
	 * leaves the call stack in any case.
	 */
	@Override
	public final StatementResult execute(RuntimeEnvironmentImpl context) throws Exception {
		InvocationInfo info = context.getInvocationInfo();
		info.pushCallStack(definition);
		try {
			if (debuggable()) {
				info.setAfterExecution(false);
				context.debugStepBeforeExecuting();
			}
			StatementResult result = executeImpl(context);
			if (debuggable()) {
				info.setAfterExecution(true);
				context.debugStepAfterExecuting();
			}
			return result;
		} finally {
			info.popCallstack();
		}
	}

	/**
	 * Does the work of the element. Null or an OK result lets the next statement run; BREAK,
	 * CONTINUE and RETURN are passed up to the enclosing loop or function.
	 */
	protected abstract StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception;

	/**
	 * Whether the debugger may stop at this element.
	 */
	protected boolean debuggable() {
		return true;
	}

	/**
	 * The variable visible from the element under the given name or id; null for a blank name.
	 * An unknown variable fails with VariableNotFoundException.
	 */
	protected static Variable resolveVisible(ExecutableObject definition, String varName, String nameOrId) throws VariableNotFoundException {
		if (StringUtils.isBlank(nameOrId)) {
			return null;
		}
		Variable var = definition.findVisibleVariable(nameOrId);
		if (var == null) {
			throw new VariableNotFoundException(definition, varName, nameOrId);
		}
		return var;
	}

	public T getDefinition() {
		return definition;
	}

	/**
	 * The executor of the enclosing block; null for a function body.
	 */
	public ContainerExec<? extends ExecutableContainer> getParent() {
		return parent;
	}

	/**
	 * The executors after this one in the same block, in order.
	 */
	public List<BaseExec<? extends ExecutableObject>> getFollowers() {
		if (parent == null) {
			return List.of();
		}
		List<BaseExec<? extends ExecutableObject>> siblings = parent.getChildren();
		return siblings.subList(siblings.indexOf(this) + 1, siblings.size());
	}
}
