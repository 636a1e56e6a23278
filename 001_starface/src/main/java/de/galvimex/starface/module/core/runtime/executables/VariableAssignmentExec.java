/*
 * Gives AssignmentExec the target and source variables and a conversion that returns its input
 * unchanged.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.statement.VariableAssignmentStatement;

/**
 * Assignment: the target gets the same object as the source.
 */
final class VariableAssignmentExec extends AssignmentExec<VariableAssignmentStatement> {

	VariableAssignmentExec(ContainerExec<? extends ExecutableContainer> parent, VariableAssignmentStatement definition)
			throws SyntaxErrorException {
		super(parent, definition, definition.getTargetVar(), definition.getValueVar());
	}

	@Override
	protected Object convert(Object value) {
		// No copy is made, so a later change to a list or map through one variable shows through
		// the other; CopyVariableExec is the copying counterpart.
		return value;
	}
}
