/*
 * Runs its body once per element of a list held in a visible variable, binding the current element
 * and its index to loop variables. executeImpl looks up the list, opens a local namespace for the
 * loop variables and hands control to the inherited loop, whose startNewRun hook binds the next
 * element; list and cursor sit in fields only during that call.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.statement.ForEachElementInListStatement;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

import java.util.List;

final class ForEachElementInListExec extends LoopContainerExec<ForEachElementInListStatement> {

	private Variable listVariable;
	private Variable itemVar;
	private Variable indexVar;
	private int listIndex;
	private List<?> list;

	ForEachElementInListExec(ContainerExec<? extends ExecutableContainer> parent, ForEachElementInListStatement container) throws SyntaxErrorException {
		super(parent, container);
		this.itemVar = container.getOutputVarEntry();
		this.indexVar = container.getOutputIndex();
		// Resolved once at construction from the name in the list input; when no such variable is
		// visible, every run is a no-op.
		listVariable = container.findVisibleVariable(container.getListInput().getValue());
	}

	@Override
	protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {
		if (listVariable == null) {
			return null;
		}
		Object val = context.getLocalNamespace().getVariableValue(listVariable.getId());
		// A missing value or a value that is not a list skips the body entirely.
		if (!(val instanceof List<?>)) {
			return null;
		}
		listIndex = 0;
		list = (List<?>) val;
		if (list == null) {
			return null;
		}
		// The loop variables live in their own namespace, popped in finally, so they are gone
		// after the loop even when the body throws.
		context.appendLocalNamespace();
		try {
			context.getLocalNamespace().defineVariable(itemVar.getId(), null);
			context.getLocalNamespace().defineVariable(indexVar.getId(), null);
			return super.executeImpl(context);
		} finally {
			context.popLocalNamespace();
			this.list = null;
		}
	}

	@Override
	protected int getMaxLoopCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	protected boolean startNewRun(RuntimeEnvironmentImpl context) {
		// Example: for [a, b] the first call binds a with index 0, the second binds b with index
		// 1, and the third returns false.
		if (listIndex >= list.size()) {
			return false;
		}

		Object obj = list.get(listIndex);
		if (itemVar != null) {
			context.getLocalNamespace().setVariableValue(itemVar.getId(), obj);
		}
		if (indexVar != null) {
			context.getLocalNamespace().setVariableValue(indexVar.getId(), listIndex);
		}
		listIndex++;
		return true;
	}

}
