package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.statement.VariableDefinitionStatement;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * Executor of the old typed variable definitions: defines the variable (id = statement id) in the
 * local namespace with the default value, a referenced variable's value or, when that is null or
 * blank, the value of createDefaultValue.
 */
@Deprecated
abstract class VarDefExec extends BaseExec<VariableDefinitionStatement> {

	private final Variable variable;

	VarDefExec(ContainerExec<? extends ExecutableContainer> parent, VariableDefinitionStatement definition) throws SyntaxErrorException {
		super(parent, definition);
		variable = definition.getVariable();
		// A reference by name is resolved to the variable id once, as TypedVarDefExec does.
		if (variable.getValueByReference() && StringUtils.isNotBlank(variable.getValue())) {
			variable.setValue(resolveVisible(definition, variable.getName(), variable.getValue()).getId());
		}
	}

	@Override
	protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {
		Object val = null;
		if (variable.getValueByReference()) {
			if (StringUtils.isNotBlank(variable.getValue())) {
				val = context.getLocalNamespace().getVariableValue(variable.getValue());
			}
		} else if (StringUtils.isNotEmpty(variable.getValue())) {
			val = variable.getValue();
		}
		val = val == null ? createDefaultValue() : variable.getType().cast(val);
		context.getLocalNamespace().defineVariable(variable.getId(), val);
		return null;
	}

	/**
	 * A new default value for each run.
	 */
	protected abstract Object createDefaultValue();
}
