/*
 * Stores a value under a name, either in the runtime's scope map or, for Channel scope, as a
 * string variable on the caller's channel. After the blank-name check, the scope picks one of two
 * private paths. A null value means "remove" for maps but "empty string" for channels, and
 * RemoveVariable2 relies on this when it hands Channel removals to this class.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.variables;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.VariableScope;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@Function(
		name = "SetVariableValue",
		description = "Assigns a value to a specified variable. If the variable already exists, its " +
				"current value will be overwritten."
)
public class SetVariableValue2 implements IBaseExecutable {

	@InputVar(
			label = "Scope",
			description = "Sets the scope of the value. Instance: valid only in the current module instance; " +
					"Module: valid for all instances of the Module. " +
					"Thread: valid only for the thread that declared it. Channel: valid only as long as the current channel " +
					"exists, can also be accessed from outside the Module. An active channel must exist in order to set a " +
					"variable with channel scope."
	)
	public VariableScope scope = VariableScope.Instance;

	@InputVar(
			label = "Variable",
			description = "Name of the variable. Must not be be blank."
	)
	public String name;

	@InputVar(
			label = "Value",
			description = "Value to assign to the variable. If null, the variable (if previously set) will " +
					"be removed! Variables with scope Channel will be set to an empty string."
	)
	public Object value;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		if (name == null || StringUtils.isBlank(name)) {

			context.getLog().error("SetVariableValue: Variable name cannot be null or empty");
			return;
		}

		if (scope == VariableScope.Channel) {

			handleAsteriskVariables(context);
		} else {

			handleNonAsteriskVariables(context);
		}
	}

	private void handleNonAsteriskVariables(IRuntimeEnvironment context) throws Exception {

		Map<Object, Object> map = context.getScope(scope);

		// Null is never stored: it removes the key instead, so VariableExists2 reports false for
		// that name afterwards.
		if (value == null) {

			map.remove(name);
		} else {

			map.put(name, value);
		}
	}

	private void handleAsteriskVariables(IRuntimeEnvironment context) throws Exception {

		// The field itself is overwritten, so after a Channel call with null this instance's value
		// reads "".
		if (value == null) {

			value = "";
		}

		try {
			IAGIRuntimeEnvironment agiContext = (IAGIRuntimeEnvironment) context;
			ModuleBusinessObject moduleBusinessObject = context.provider().fetch(ModuleBusinessObject.class);
			// Channel variables are strings, so other values go through toString; for example,
			// Integer 42 becomes "42". A later GetVariableValue returns that string, not the
			// Integer.
			moduleBusinessObject.setChannelVariable(agiContext.getCallerChannelName(), name, value.toString());
		} catch (Exception e) {
			// Any failure (wrong environment type, fetching the business object, or the write
			// itself) is only logged, and execute returns normally.
			context.getLog().error("SetVariableValue: No active channel exists. Variable cannot be set without an active channel.");
		}
	}
}
