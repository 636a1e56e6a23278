/*
 * Checks modules and module instances and records what it finds as errors and warnings on the
 * checked objects rather than throwing. validateModule first syncs call statements to their loaded
 * target functions, then runs the module's own validation and the root code check, and then checks
 * entry points and calls into other modules. validate compares an instance with the module it
 * references: presence, errors, version and input variables.
 */
package de.galvimex.starface.module.core.runtime;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.model.entryPoint.EntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.RpcEntryPoint;
import de.galvimex.starface.module.core.model.errors.DeprecatedWarning;
import de.galvimex.starface.module.core.model.errors.EntryPointFunctionWithVariablesWarning;
import de.galvimex.starface.module.core.model.errors.FunctionNotFoundError;
import de.galvimex.starface.module.core.model.errors.fixes.DeprecationQuickFix;
import de.galvimex.starface.module.core.model.statement.AbstractFunctionCallStatement;

import org.apache.commons.lang3.StringUtils;

public class Validator {

	public static void validateModule(de.galvimex.starface.module.core.model.Module module, ModuleRuntime runtime, ModuleRootCodeVerificator rootCodeVerificator) {
		// Internal modules skip every check, the sync below included.
		if (module.getInternal())
			return;

		// The sync runs before module.validate(), so validation sees call statements that match
		// the current target signatures; calls whose target is not loaded are left as they are.
		for(ExecutableObject child : module.getChildrenDeep()) {
			if(child instanceof AbstractFunctionCallStatement) {
				LoadedFunction lFunc = runtime.getLoadedFunction(((AbstractFunctionCallStatement) child).getTarget());
				if(lFunc != null) {
					((AbstractFunctionCallStatement) child).syncToFunction(lFunc.getObject());
				}
			}
		}

		module.validate();
		
		rootCodeVerificator.checkModule(module, runtime);
		
		// An old spec adds an error, but checking goes on, so further findings are still
		// collected.
		if(module.getSpecVersion() < 5) {
			module.addError("This legacy module is incompatible. Please check for an update.");
		}

		// spec 5
		for (EntryPoint ep : module.getEntryPoints()) {
			if (ep.getFunctionReference() == null) {
				module.addWarning("An Entry point has no target function");
				continue;
			}

			Function func = module.getFunction(ep.getFunctionReference());
			if (func == null) {
				module.addError(new FunctionNotFoundError("Function '" + ep.getFunctionReference().getTargetName() + "' referenced from an entry point doesn't exists"));
				continue;
			}

			// calling module cannot supply function arguments - cancel for RPC EntryPoints
			if (!func.getInputVars().isEmpty() && !(ep instanceof RpcEntryPoint)) {
				module.addWarning(new EntryPointFunctionWithVariablesWarning("An entry point uses a function with input variables"));
			}
		}

		// This pass looks only at calls into other modules: calls without a target id, and calls
		// whose target domain is this module, are skipped.
		for(ExecutableObject child : module.getChildrenDeep()) {
			if(!(child instanceof AbstractFunctionCallStatement))
				continue;
			AbstractFunctionCallStatement call = (AbstractFunctionCallStatement) child;
			if (call.getTarget() == null || call.getTarget().getTargetId() == null) {
				continue;
			}
			if (StringUtils.equals(call.getTarget().getTargetDomainId(), module.getId())) {
				continue;
			}
			LoadedFunction lf = runtime.getLoadedFunction(call.getTarget());
			if (lf == null) {
				call.addError(new FunctionNotFoundError("No target function found: '" + StringUtils.trimToEmpty(call.getTarget().getTargetName()) + "'"));
				continue;
			}

			// Each call is checked against its loaded target; a deprecated target adds a warning,
			// which carries a quick fix only when a replacement is named and that replacement is
			// loaded.
			call.validateWithTarget(lf.getObject());
			Function func = lf.getObject();

			if (func.getVisibility() == Visibility.Deprecated) {
				DeprecatedWarning e = new DeprecatedWarning("Deprecated function: " + func.getName());
				if (func.getDeprecationInfo() != null && func.getDeprecationInfo().getReplacement() != null) {
					// replacement function available?
					LoadedFunction repFunction = runtime.getLoadedFunction(func.getDeprecationInfo().getReplacement());
					if (repFunction != null) {
						e.addQuickFix(new DeprecationQuickFix(call, repFunction.getObject()));
					}
				}
				child.addWarning(e);
			}
		}
	}

	public static void validate(ModuleInstance instance, ModuleRuntime runtime) {
		if (instance == null)
			return;

		instance.validate();
		LoadedModule lm = runtime.getModule(instance.getModuleId());
		// Without the module nothing else can be compared, so the instance is marked not editable
		// and checking stops.
		if (lm == null) {
			instance.addError("Referenced module '" + instance.getModuleReference().getTargetName() + "' not found");
			instance.setEditable(false);
			return;
		}

		// An erroneous module gives one error and skips the version and variable comparisons.
		if (lm.getObject().isErroneousDeep()) {
			instance.addError("Referenced module '" + lm.getObject().getName() + "' is erroneous");
		} else {
			if (!lm.getObject().getErrors().isEmpty())
				instance.addWarning("Referenced module '" + lm.getObject().getName() + "' has warning messages");

			// Any version difference, higher or lower, is a warning.
			if (lm.getObject().getVersion() != instance.getModuleReference().getTargetVersion()) {
				instance.addWarning("Version number of referenced module '" + lm.getObject().getName() + "' has been changed");
			}

			// Variables are matched by id in both directions, and names play no part: instance
			// vars {a, b} against module vars {b, c} warn that a was removed and that c is new.
			for (Variable ivar : instance.getInputVars()) {
				boolean found = false;
				for (Variable mvar : lm.getObject().getInputVars()) {
					if (StringUtils.equals(mvar.getId(), ivar.getId())) {
						found = true;
						break;
					}
				}
				if (!found)
					instance.addWarning("Variable '" + ivar.getName() + "' was removed from referenced module");
			}

			for (Variable mvar : lm.getObject().getInputVars()) {
				boolean found = false;
				for (Variable ivar : instance.getInputVars()) {
					if (StringUtils.equals(mvar.getId(), ivar.getId())) {
						found = true;
						break;
					}
				}
				if (!found)
					instance.addWarning("New variable '" + mvar.getName() + "' was defined in referenced module");
			}
		}
	}
        		
}
