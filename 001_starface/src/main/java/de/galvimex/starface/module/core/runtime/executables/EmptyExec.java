/*
 * Runs as a no-op: executeImpl returns null without touching the context, and IfExecutable steps
 * over such entries when it looks for a following ELSE.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

public class EmptyExec extends BaseExec<ExecutableObject> {

	public EmptyExec(ContainerExec<? extends ExecutableContainer> parent, ExecutableObject definition)
			throws SyntaxErrorException {
		super(parent, definition);
	}

	@Override
	protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {
		return null;
	}

}
