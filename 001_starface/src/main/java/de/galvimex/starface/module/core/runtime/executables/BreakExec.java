package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.statement.BreakStatement;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

/**
 * Ends the innermost loop: the BREAK result passes up through the blocks to the loop.
 */
final class BreakExec extends BaseExec<BreakStatement> {

	BreakExec(ContainerExec<? extends ExecutableContainer> parent, BreakStatement definition) throws SyntaxErrorException {
		super(parent, definition);
	}

	@Override
	protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {
		return new StatementResult(null, StatementResult.ResultCode.BREAK);
	}
}
