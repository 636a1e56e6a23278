/*
 * Runs its body when its condition is false, the reverse of IfExecutable, and disables an ELSE
 * that immediately follows it exactly when its own body runs.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.commons.util.ListUtil;
import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.dataType.BooleanType;
import de.galvimex.starface.module.core.model.statement.IfNotStatement;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

import org.apache.commons.lang3.BooleanUtils;

final class IfNotExecutable extends ContainerExec<IfNotStatement> {

	/**
	 * Starts as false; a literal condition is fixed in the constructor, while a referenced one is
	 * overwritten on every run.
	 */
	private Boolean condition = false;
	private String refencedVariable;

	IfNotExecutable(ContainerExec<? extends ExecutableContainer> parent, IfNotStatement container) throws SyntaxErrorException {
		super(parent, container);
		if (container.getCondition().getValueByReference()) {
			refencedVariable = container.getCondition().getValue();
		} else {
			condition = BooleanUtils.toBoolean(container.getCondition().getValue());
		}
	}

	@Override
	protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {

		if (refencedVariable != null) {
			Object val = context.getLocalNamespace().getVariableValue(refencedVariable);
			condition = BooleanType.castToBoolean(val);
		}
		// Unlike IfExecutable, only the immediately following sibling is checked, so an empty
		// statement in between leaves the ELSE untouched.
		int index = getParent().getChildren().indexOf(this);
		BaseExec<? extends ExecutableObject> next = ListUtil.get(getParent().getChildren(), index + 1);
		if (next instanceof ElseExec) {
			((ElseExec) next).setDisabled(!condition);
		}
		// Example: a true condition skips the body and leaves the ELSE enabled.
		if (!condition) {
			return super.executeImpl(context);
		}
		return null;
	}
}
