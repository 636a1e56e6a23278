/*
 * Reads a named variable and writes the result to the output field. For Channel scope the value
 * comes from the caller's telephony channel; every other scope reads from a map supplied by the
 * runtime environment. The name is validated first, then one of two lookup paths is chosen by
 * scope. A null result is turned into an empty string, so a missing variable and a failed channel
 * read look the same to the caller.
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
		name = "GetVariableValue",
		description = "Returns the value of a specified variable"
)
public class GetVariableValue2 implements IBaseExecutable {

	@InputVar(
			label = "Scope",
			description = "Sets the scope of the value. Instance: valid only in the current module instance; " +
					"Module: valid for all instances of the Module. " +
					"Thread: valid only for the thread that declared it. Channel: valid only as long as the current channel " +
					"exists, can also be accessed from outside the Module. An active channel must exist in order to read the value of " +
					"a variable with channel scope."
	)
	public VariableScope scope = VariableScope.Instance;

	@InputVar(
			label = "Variable",
			description = "Name of the variable to read. Must not be blank."
	)
	public String name;

	@OutputVar(
			label = "Value",
			description = "Value of the variable, or an empty string if the variable does not exist or if its value cannot be read."
	)
	public Object value;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		// A blank name ends the call after logging and leaves value untouched, so a fresh instance
		// keeps its default null rather than the empty string.
		if (name == null || StringUtils.isBlank(name)) {

			context.getLog().error("GetVariableValue: Variable name cannot be null or empty");
			return;
		}

		if (scope == VariableScope.Channel) {

			// Channel variables are not kept in the scope maps, so only this branch talks to the
			// channel; Instance, Module and Thread all go to the map.
			value = handleAsteriskVariables(context);
		} else {

			value = handleNonAsteriskVariables(context);
		}

		if (value == null) {

			value = "";
		}
	}

	/**
	 * Looks the name up in the map the environment returns for the selected scope; an absent key
	 * yields null, which execute turns into "".
	 */
	private Object handleNonAsteriskVariables(IRuntimeEnvironment context) throws Exception {

		Map<Object, Object> map = context.getScope(scope);
		return map.get(name);
	}

	private Object handleAsteriskVariables(IRuntimeEnvironment context) throws Exception {

		try {
			// The cast fails for an environment that is not an IAGIRuntimeEnvironment. That
			// failure is caught below, like any error from fetching the business object or reading
			// the channel.
			IAGIRuntimeEnvironment agiContext = (IAGIRuntimeEnvironment) context;
			ModuleBusinessObject moduleBusinessObject = context.provider().fetch(ModuleBusinessObject.class);

			return moduleBusinessObject.getChannelVariable(agiContext.getCallerChannelName(), name);
		} catch (Exception e) {
			// The error is logged and swallowed rather than rethrown, so execute still completes
			// and reports "".
			context.getLog().error("GetVariableValue: No active channel exists. Variable with scope " + scope.name() + " cannot be read without an active channel.");
			return null;
		}
	}
}
