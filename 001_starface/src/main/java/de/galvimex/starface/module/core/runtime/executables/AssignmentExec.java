package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

/**
 * Sets a target variable to a literal or to another variable's value, cast to the target's type.
 * Names are resolved to variable ids once, when the executor is built; an unknown variable fails
 * there. Without a target the statement does nothing.
 */
abstract class AssignmentExec<T extends ExecutableObject> extends BaseExec<T> {

	private final Variable target;
	private final boolean byReference;
	private final String value;

	AssignmentExec(ContainerExec<? extends ExecutableContainer> parent, T definition, String targetVar, Variable valueVar)
			throws SyntaxErrorException {
		super(parent, definition);
		this.target = resolveVisible(definition, "target", targetVar);
		this.byReference = valueVar.getValueByReference();
		Variable source = byReference ? resolveVisible(definition, valueVar.getName(), valueVar.getValue()) : null;
		this.value = byReference ? (source == null ? null : source.getId()) : valueVar.getValue();
	}

	@Override
	protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {
		if (target == null) {
			return null;
		}
		Object val = value;
		if (byReference) {
			val = value == null ? null : context.getLocalNamespace().getVariableValue(value);
		}
		context.getLocalNamespace().setVariableValue(target.getId(), target.getType().cast(convert(val)));
		return null;
	}

	/**
	 * The value to assign, made from the source value.
	 */
	protected abstract Object convert(Object value) throws Exception;
}
