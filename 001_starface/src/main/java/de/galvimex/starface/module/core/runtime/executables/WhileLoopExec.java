package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.EvaluableVariable;
import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.dataType.BooleanType;
import de.galvimex.starface.module.core.model.statement.WhileLoopStatement;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

/**
 * Runs its block as long as the condition holds; it is checked before every pass. The condition is
 * an expression (EvaluableWhileLoopStatement), a referenced variable or a literal.
 */
final class WhileLoopExec extends LoopContainerExec<WhileLoopStatement> {

	private final Variable condition;

	WhileLoopExec(ContainerExec<? extends ExecutableContainer> parent, WhileLoopStatement container) throws SyntaxErrorException {
		super(parent, container);
		this.condition = container.getConditionVar();
	}

	@Override
	protected boolean startNewRun(RuntimeEnvironmentImpl context) {
		Object value;
		if (condition instanceof EvaluableVariable ev) {
			value = ExpressionEvaluator.evaluate(ev.getExpression(), context.getLocalNamespace());
		} else if (condition.getValueByReference()) {
			value = context.getLocalNamespace().getVariableValue(condition.getValue());
		} else {
			value = condition.getValue();
		}
		return BooleanType.castToBoolean(value);
	}

	@Override
	protected int getMaxLoopCount() {
		// No cap: a loop that never ends is stopped by interrupting the run.
		return Integer.MAX_VALUE;
	}
}
