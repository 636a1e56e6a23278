/*
 * Ends the running function by throwing ExitException whenever it executes, so executeImpl never
 * returns a result.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.statement.ExitStatement;
import de.galvimex.starface.module.core.runtime.ExitException;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

final class ExitExec extends BaseExec<ExitStatement> {

	ExitExec(ContainerExec<? extends ExecutableContainer> parent, ExitStatement definition) throws SyntaxErrorException {
		super(parent, definition);
	}

	@Override
	protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {
		// Whoever catches this decides the outcome; the forked call treats it as a normal end, not
		// as an error.
		throw new ExitException();
	}

}
