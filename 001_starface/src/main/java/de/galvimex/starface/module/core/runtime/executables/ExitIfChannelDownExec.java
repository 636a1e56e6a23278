/*
 * Ends execution early with ExitException when the runtime context reports no open channel;
 * otherwise it returns null like an empty statement.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.statement.ExitIfChannelDownStatement;
import de.galvimex.starface.module.core.runtime.ExitException;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

final class ExitIfChannelDownExec extends BaseExec<ExitIfChannelDownStatement> {

	ExitIfChannelDownExec(ContainerExec<? extends ExecutableContainer> parent, ExitIfChannelDownStatement definition)
			throws SyntaxErrorException {
		super(parent, definition);
	}

	@Override
	protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {
		// Checked at run time against the current context, so the same statement can exit on one
		// run and pass on another.
		if (!context.hasOpenChannel()) {
			throw new ExitException();
		}
		return null;
	}

}
