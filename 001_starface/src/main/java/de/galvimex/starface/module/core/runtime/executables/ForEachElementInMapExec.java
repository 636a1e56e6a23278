/*
 * Runs its body once per entry of a map held in a visible variable, binding the entry's key and
 * value to loop variables. executeImpl snapshots the keys, opens a local namespace for the loop
 * variables and hands control to the inherited loop, whose startNewRun hook binds the next entry;
 * the map and key iterator sit in fields only during that call.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.statement.ForEachElementInMapStatement;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

final class ForEachElementInMapExec extends LoopContainerExec<ForEachElementInMapStatement> {

	private Variable mapVar;
	private Variable keyVar;
	private Variable valueVar;
	private Map<?, ?> map;
	private Iterator<?> keys;

	ForEachElementInMapExec(ContainerExec<? extends ExecutableContainer> parent, ForEachElementInMapStatement container) throws SyntaxErrorException {
		super(parent, container);
		this.mapVar = container.findVisibleVariable(container.getMapInput().getValue());
		this.keyVar = container.getOutputKey();
		this.valueVar = container.getOutputValue();
	}

	@Override
	protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {
		if (mapVar == null) {
			return null;
		}
		Object val = context.getLocalNamespace().getVariableValue(mapVar.getId());
		// A missing value or a value that is not a map skips the body.
		if (!(val instanceof Map<?, ?>)) {
			return null;
		}
		this.map = (Map<?, ?>) val;
		if (map == null) {
			return null;
		}
		// The keys are copied into a list first, so the body may add or remove map entries without
		// breaking the iteration.
		keys = new ArrayList<Object>(map.keySet()).iterator();
		context.appendLocalNamespace();
		context.getLocalNamespace().defineVariable(keyVar.getId(), null);
		context.getLocalNamespace().defineVariable(valueVar.getId(), null);
		try {
			// A RETURN in the body is passed up, as in the list loop.
			return super.executeImpl(context);
		} finally {
			context.popLocalNamespace();
			this.map = null;
			this.keys = null;
		}
	}

	@Override
	protected int getMaxLoopCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	protected boolean startNewRun(RuntimeEnvironmentImpl context) {
		while (keys.hasNext()) {
			Object key = keys.next();
			Object value = null;
			// Keys removed from the map by an earlier pass are skipped rather than bound with a
			// null value; once no key is left, the method returns false.
			if (map.containsKey(key)) {
				value = map.get(key);
				if (keyVar != null) {
					context.getLocalNamespace().setVariableValue(keyVar.getId(), key);
				}
				if (valueVar != null) {
					context.getLocalNamespace().setVariableValue(valueVar.getId(), value);
				}
				return true;
			}
		}
		return false;
	}

}
