package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ModuleException;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.statement.CopyVariableStatement;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Copy: the target gets an independent deep copy of the source value, made by serialization.
 * Numbers and strings are immutable and kept; a value that cannot be serialized (streams,
 * connections) is an error.
 */
final class CopyVariableExec extends AssignmentExec<CopyVariableStatement> {

	CopyVariableExec(ContainerExec<? extends ExecutableContainer> parent, CopyVariableStatement definition)
			throws SyntaxErrorException {
		super(parent, definition, definition.getTargetVar(), definition.getValueVar());
	}

	@Override
	protected Object convert(Object value) throws ModuleException {
		if (value == null || value instanceof Number || value instanceof String) {
			return value;
		}
		if (!(value instanceof Serializable serializable)) {
			throw new ModuleException("Value of type " + value.getClass().getName() + " cannot be copied");
		}
		return SerializationUtils.clone(serializable);
	}
}
