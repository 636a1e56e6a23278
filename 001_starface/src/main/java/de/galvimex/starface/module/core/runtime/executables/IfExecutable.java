/*
 * Runs its body when its condition is true and sets a following ELSE accordingly. A literal
 * condition is fixed at construction, a referenced variable is read on each run, and an expression
 * condition is evaluated on each run through ExpressionEvaluator.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.EvaluableVariable;
import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.dataType.BooleanType;
import de.galvimex.starface.module.core.model.statement.IfStatement;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

import org.apache.commons.lang3.BooleanUtils;

final class IfExecutable extends ContainerExec<IfStatement> {

	private Boolean condition;
	private String referencedVariable;

	IfExecutable(ContainerExec<? extends ExecutableContainer> parent, IfStatement container) throws SyntaxErrorException {
		super(parent, container);
		if (!(container.getCondition() instanceof EvaluableVariable)) {
			if (container.getCondition().getValueByReference()) {
				referencedVariable = container.getCondition().getValue();
			} else {
				// A blank literal means false; any other text is parsed by BooleanUtils.
				if (!container.getCondition().isValueBlank()) {
					condition = BooleanUtils.toBoolean(container.getCondition().getValue());
				} else {
					condition = Boolean.FALSE;
				}
			}
		}
	}

	@Override
	protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {
		boolean cond = false;
		if (referencedVariable != null) {
			Object val = context.getLocalNamespace().getVariableValue(referencedVariable);
			cond = BooleanType.castToBoolean(val);
		}
		if (condition != null) {
			cond = condition;
		}
		// Both fields are null only when the constructor found an EvaluableVariable, so the cast
		// below holds.
		if (referencedVariable == null && condition == null) {
			EvaluableVariable ev = (EvaluableVariable) getDefinition().getCondition();
			cond = BooleanType.castToBoolean(ExpressionEvaluator.evaluate(ev.getExpression(), context.getLocalNamespace()));
		}
		// Empty statements between IF and ELSE are skipped; the first other follower ends the
		// search and is changed only if it is an ELSE, e.g. a true condition disables that ELSE.
		for (BaseExec<? extends ExecutableObject> next : this.getFollowers()) {
			if (next instanceof EmptyExec) {
				continue;
			}
			if (next instanceof ElseExec) {
				((ElseExec) next).setDisabled(cond);
			}
			break;
		}
		if (cond) {
			return super.executeImpl(context);
		}
		return null;
	}
}
