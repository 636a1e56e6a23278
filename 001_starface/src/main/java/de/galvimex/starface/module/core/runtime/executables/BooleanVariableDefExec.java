/*
 * Defines a boolean variable through VarDefExec; when the definition gives neither a literal value
 * nor a non-null referenced value, the variable starts as false.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.statement.BooleanVariableDefinitionStatement;

@Deprecated
final class BooleanVariableDefExec extends VarDefExec {

	BooleanVariableDefExec(ContainerExec<? extends ExecutableContainer> parent, BooleanVariableDefinitionStatement definition)
			throws SyntaxErrorException {
		super(parent, definition);
	}

	@Override
	protected Object createDefaultValue() {
		return Boolean.FALSE;
	}
}
