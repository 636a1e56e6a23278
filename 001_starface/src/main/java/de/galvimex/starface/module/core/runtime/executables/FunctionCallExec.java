/*
 * Calls a function synchronously: it swaps in a fresh local namespace, fills it with the call's
 * inputs read from the caller's namespace and with default outputs, invokes the target, then
 * copies each output back into the caller's namespace. The caller's namespace is restored in
 * finally, so even a failing call leaves the context's local namespace as it was.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ModuleException;
import de.galvimex.starface.module.core.model.MultipleValueVariable;
import de.galvimex.starface.module.core.model.ObjectReference;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.statement.FunctionCallStatement;
import de.galvimex.starface.module.core.runtime.Namespace;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

import java.util.ArrayList;
import java.util.List;

class FunctionCallExec extends BaseExec<FunctionCallStatement> {

	private ObjectReference target;
	
	FunctionCallExec(ContainerExec<? extends ExecutableContainer> parent, FunctionCallStatement definition) throws SyntaxErrorException {
		super(parent, definition);
		this.target = definition.getTarget();
	}

	@Override
	protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {
		Namespace oldNs = context.getLocalNamespace();
		Namespace newNs = context.replaceLocalNamespace();
		try {
		
		for (Variable inputVar : this.getDefinition().getInputVars()) {
			Object val = null;
			if (inputVar instanceof MultipleValueVariable) {
				MultipleValueVariable mvar = (MultipleValueVariable) inputVar;
				List<Object> list = new ArrayList<Object>();
				for (MultipleValueVariable.Value mval : mvar.getValues()) {
					// Same conversion as for single inputs, applied per value; null values are
					// left out of the list.
					Object ovalue = mval.byReference ? oldNs.getVariableValue(mval.value) : mval.value;
					if (ovalue != null) {
						list.add(inputVar.getType().cast(ovalue));
					}
				}
				val = list;
			} else {
				if (inputVar.getValueByReference()) {
					val = oldNs.getVariableValue(inputVar.getValue());
				} else {
					val = inputVar.getValue();
				}
				val = inputVar.getType().cast(val);
			}
			newNs.defineVariable(inputVar.getId(), val);
		}
		
		for (Variable outputVar : this.getDefinition().getOutputVars()) {
			// Outputs start as the type's cast of null, so they exist before the callee runs and
			// FunctionExec keeps them instead of defining its own defaults.
			newNs.defineVariable(outputVar.getId(), outputVar.getType().cast(null));
		}

		context.invokeFunction(target, context);
		
		for (Variable outputVar : this.getDefinition().getOutputVars()) {
			Object val = newNs.getVariableValue(outputVar.getId());
			// An output with no target name goes into the caller under an underscore plus its
			// name, e.g. result becomes _result, created if absent.
			if (outputVar.isValueBlank()) {
				String varName = "_" + outputVar.getName();
				if (oldNs.hasVariable(varName)) {
					oldNs.setVariableValue(varName, val);
				} else {
					oldNs.defineVariable(varName, val);
				}
			} else {
				Variable targetVariable = getDefinition().findVisibleVariable(outputVar.getValue());
				if (targetVariable == null) {
					// A named target must be visible from this statement, and the value is cast to
					// the target's type, not the output's.
					throw new ModuleException("No target variable '" + outputVar.getValue() + "'");
				}
				oldNs.setVariableValue(outputVar.getValue(), targetVariable.getType().cast(val));
			}
		}
		
		} finally {
			context.restoreLocalNamespace(oldNs);
		}
		return null;
	}

}
