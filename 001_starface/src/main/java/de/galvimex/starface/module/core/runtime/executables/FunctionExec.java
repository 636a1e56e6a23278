/*
 * Runs a function body as a root container with no parent, first making sure each declared input
 * and output exists in the local namespace.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.runtime.Namespace;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

public final class FunctionExec extends ContainerExec<Function> {

	public FunctionExec(Function container) throws SyntaxErrorException {
		super(null, container);
	}

	@Override
	protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {
		Namespace ns = context.getLocalNamespace();

		for (Variable inputVar : this.getDefinition().getInputVars()) {
			// Values already defined by a caller such as FunctionCallExec take precedence; only
			// missing ones get the declared default value.
			if (!ns.hasVariable(inputVar.getId())) {
				ns.defineVariable(inputVar.getId(), inputVar.getValue());
			}
		}
		for (Variable outputVar : this.getDefinition().getOutputVars()) {
			if (!ns.hasVariable(outputVar.getId())) {
				ns.defineVariable(outputVar.getId(), outputVar.getValue());
			}
		}
		return super.executeImpl(context);
	}

}
