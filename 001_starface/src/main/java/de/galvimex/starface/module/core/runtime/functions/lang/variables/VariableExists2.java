/*
 * Reports whether a named variable is present, using the same split by scope as the other variable
 * functions. Map scopes test whether the key is present. For Channel scope, a blank or absent
 * channel value counts as not existing. This matches the empty string that SetVariableValue2 and
 * RemoveVariable2 write to clear a channel variable.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.variables;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.VariableScope;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@Function(
		name = "VariableExists",
		description = "Checks whether a variable exists."
)
public class VariableExists2 implements IBaseExecutable {

	@InputVar(
			label = "Scope",
			description = "Sets the scope of the value. Instance: valid only in the current module instance; " +
					"Module: valid for all instances of the Module. " +
					"Thread: valid only for the thread that declared it. Channel: valid only as long as the current channel " +
					"exists, can also be accessed from outside the Module. An active channel must exist in order to test a " +
					"variable with channel scope."
	)
	public VariableScope scope = VariableScope.Instance;

	@InputVar(
			label = "Variable",
			description = "Name of the variable to check for. Must not be blank."
	)
	public String name;

	@OutputVar(
			label = "Exists"
	)
	public boolean exists;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		// On a blank name exists is not assigned, so a fresh instance reports false.
		if (name == null || StringUtils.isBlank(name)) {

			context.getLog().error("VariableExists: Variable name cannot be null or empty");
			return;
		}

		if (scope == VariableScope.Channel) {

			exists = handleAsteriskVariables(context);
		} else {

			exists = handleNonAsteriskVariables(context);
		}
	}

	private boolean handleNonAsteriskVariables(IRuntimeEnvironment context) throws Exception {

		Map<Object, Object> map = context.getScope(scope);
		// containsKey counts a key even when it maps to null; the functions in this package never
		// store null, but other code using the same map could.
		return map.containsKey(name);
	}

	private boolean handleAsteriskVariables(IRuntimeEnvironment context) throws Exception {

		try {
			IAGIRuntimeEnvironment agiContext = (IAGIRuntimeEnvironment) context;
			ModuleBusinessObject moduleBusinessObject = context.provider().fetch(ModuleBusinessObject.class);
			String value = moduleBusinessObject.getChannelVariable(agiContext.getCallerChannelName(), name);

			// A cleared channel variable holds "", and null or whitespace-only values also count
			// as missing; for example, " " gives false.
			return StringUtils.isNotBlank(value);
		} catch (Exception e) {
			context.getLog().error("GetVariableValue: No active channel exists. Variable with scope " + scope.name() + " cannot be read without an active channel.");
			// Channel errors give false rather than an exception, so a missing variable and a
			// missing channel both read as not existing.
			return false;
		}
	}
}
