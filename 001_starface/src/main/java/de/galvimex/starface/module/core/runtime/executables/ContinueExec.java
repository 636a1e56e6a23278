package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.statement.ContinueStatement;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

/**
 * Skips the rest of the current pass of the innermost loop: the CONTINUE result stops every block
 * up to the loop, which then starts its next pass.
 */
final class ContinueExec extends BaseExec<ContinueStatement> {

	ContinueExec(ContainerExec<? extends ExecutableContainer> parent, ContinueStatement definition) throws SyntaxErrorException {
		super(parent, definition);
	}

	@Override
	protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {
		return new StatementResult(null, StatementResult.ResultCode.CONTINUE);
	}
}
