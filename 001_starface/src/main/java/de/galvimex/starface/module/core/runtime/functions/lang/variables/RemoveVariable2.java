/*
 * Deletes a named variable. For map-backed scopes the key is removed from the scope map. For
 * Channel scope the work goes to SetVariableValue2 with no value, which writes an empty string to
 * the channel variable instead of deleting it. A blank name is logged and ignored.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.variables;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.VariableScope;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@Function(
		name = "RemoveVariable",
		description = "Removes a variable"
)
public class RemoveVariable2 implements IBaseExecutable {

	@InputVar(
			label = "Scope",
			description = "Sets the scope of the value. Instance: valid only in the current module instance; " +
					"Module: valid for all instances of the Module. " +
					"Thread: valid only for the thread that declared it. Channel: valid only as long as the current channel " +
					"exists, can also be accessed from outside the Module. A variable of channel scope cannot be removed, " +
					"instead it will be zeroed out. An active channel must exist in order to zero out a variable with channel scope."
	)
	public VariableScope scope = VariableScope.Instance;

	@InputVar(
			label = "Variable",
			description = "Name of the variable to be removed. Must not be blank."
	)
	public String name;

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

		// Removing an absent key does nothing, so removing the same variable twice is harmless.
		Map<Object, Object> map = context.getScope(scope);

		map.remove(name);
	}

	private void handleAsteriskVariables(IRuntimeEnvironment context) throws Exception {

		// The new instance's value stays null, which SetVariableValue2 turns into "" for Channel
		// scope. This relies on scope being Channel here, since for other scopes a null value
		// would remove the map key instead. Channel errors are logged by SetVariableValue2, not
		// thrown.
		SetVariableValue2 svv = new SetVariableValue2();
		svv.scope = scope;
		svv.name = name;

		svv.execute(context);
	}
}
