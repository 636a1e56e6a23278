package de.galvimex.starface.module.core.runtime.executables;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.statement.BeanShellScript;
import de.galvimex.starface.module.core.runtime.ExceptionWithSourceCode;
import de.galvimex.starface.module.core.runtime.ExitException;
import de.galvimex.starface.module.core.runtime.Namespace;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

import java.util.ArrayList;
import java.util.List;

import javax.lang.model.SourceVersion;

/**
 * Runs a BeanShell script in a new interpreter. The script sees "context" (the
 * RuntimeEnvironmentImpl, e.g. for invokeFunctionFromScriptlet) and every visible variable whose
 * name is a Java identifier, under that name. Variables the script sets to another object are
 * written back, cast to their type. A script error is thrown with the script as source code.
 */
final class BeanShellScriptExec extends BaseExec<BeanShellScript> {

	private final String script;
	private final List<Variable> variables = new ArrayList<>();

	BeanShellScriptExec(ContainerExec<? extends ExecutableContainer> parent, BeanShellScript definition) throws SyntaxErrorException {
		super(parent, definition);
		this.script = definition.getScript();
		// nearest variables first, so an inner variable hides an outer one of the same name
		for (Variable var : definition.getUniqueVisibleVariables(null, false)) {
			if (SourceVersion.isIdentifier(var.getName()) && !SourceVersion.isKeyword(var.getName())) {
				variables.add(var);
			}
		}
	}

	@Override
	protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {
		Namespace ns = context.getLocalNamespace();
		Interpreter interpreter = new Interpreter();
		try {
			interpreter.set("context", context);
			for (Variable var : variables) {
				interpreter.set(var.getName(), ns.getVariableValue(var.getId()));
			}
			interpreter.eval(script);
			for (Variable var : variables) {
				Object val = interpreter.get(var.getName());
				if (val != ns.getVariableValue(var.getId())) {
					ns.setVariableValue(var.getId(), var.getType().cast(val));
				}
			}
		} catch (TargetError e) {
			// an exit in a function the script called still ends the module
			if (e.getTarget() instanceof ExitException exit) {
				throw exit;
			}
			throw new ExceptionWithSourceCode(e.getTarget(), e.getMessage(), script);
		} catch (EvalError e) {
			throw new ExceptionWithSourceCode(e, e.getMessage(), script);
		}
		return null;
	}
}
