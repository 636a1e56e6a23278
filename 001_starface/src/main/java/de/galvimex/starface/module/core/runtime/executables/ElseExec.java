package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.statement.ElseStatement;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

/**
 * Runs its block unless the preceding if (or ifNot) took its own branch; that statement sets the
 * flag each time it runs.
 */
final class ElseExec extends ContainerExec<ElseStatement> {

	private boolean disabled;

	ElseExec(ContainerExec<? extends ExecutableContainer> parent, ElseStatement container) throws SyntaxErrorException {
		super(parent, container);
	}

	void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	@Override
	protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {
		if (disabled) {
			return null;
		}
		return super.executeImpl(context);
	}
}
