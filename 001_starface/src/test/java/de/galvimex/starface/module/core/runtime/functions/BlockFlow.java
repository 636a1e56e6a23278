package de.galvimex.starface.module.core.runtime.functions;

import de.galvimex.starface.TestStart;
import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleProject;
import de.galvimex.starface.module.core.model.MultipleValueVariable;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.entryPoint.EntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.RpcEntryPoint;
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.model.statement.FunctionCallStatement;

import de.starface.ch.processing.externalService.module.datatypes.WaitingThread;

import java.io.File;
import java.util.Map;

/**
 * A module as the designer builds it: its function "run" calls built-in function blocks one after
 * the other, with inputs given by value or by reference to the function's variables, and outputs
 * into the function's output variables. {@link #run} deploys it with an instance and calls the
 * function through an RPC entry point, as the host does; {@link #close} removes it again.
 */
final class BlockFlow implements AutoCloseable {

	static final String MODULE_NAME = "BlockFlow";

	private final ModuleRegistry registry;
	private final ModuleProject project;
	private final Function function = new Function();
	private final EntryPoint entryPoint;
	private String instanceId;

	BlockFlow() throws Exception {
		this(new RpcEntryPoint());
	}

	/**
	 * With an AGI entry point, {@link #run(Map, String)} calls the function for a call on a
	 * channel, as the call handling does.
	 */
	BlockFlow(EntryPoint entryPoint) throws Exception {
		this.entryPoint = entryPoint;
		registry = TestStart.registry();
		project = registry.createNewModule(MODULE_NAME);
		function.setName("run");
		project.getModule().addFunction(function);
	}

	/**
	 * Declares an input variable of the function, handed in by name through {@link #run}.
	 */
	BlockFlow param(String name, VariableType type) {
		function.addInputVar(new Variable(name, type));
		return this;
	}

	/**
	 * Adds the module's file resource of that name; the file is moved into the module when it is
	 * deployed.
	 */
	BlockFlow resource(String name, FileResource resource, File file) {
		resource.setName(name);
		resource.setRealFile(file);
		project.getModule().addResource(resource);
		return this;
	}

	Call call(String module, String block) {
		FunctionCallStatement call = registry.getModule(module).getFunctionById(block).createFunctionCall();
		function.addChild(call);
		return new Call(call);
	}

	final class Call {

		private final FunctionCallStatement call;

		private Call(FunctionCallStatement call) {
			this.call = call;
		}

		/**
		 * The input gets the literal; on a list input each call adds one element.
		 */
		Call in(String input, Object value) {
			return bind(input, String.valueOf(value), false);
		}

		/**
		 * The input reads the function's variable (input, output or module file) of that name.
		 */
		Call ref(String input, String variable) {
			return bind(input, call.findVisibleVariable(variable).getId(), true);
		}

		/**
		 * The output goes to the function's output variable of that name, declared with the
		 * output's type on first use.
		 */
		Call out(String output, String variable) {
			Variable target = function.getOutputVar(variable);
			if (target == null) {
				// as the designer declares outputs: no literal, so no default value
				target = new Variable(variable, call.getOutputVar(output).getType(), true, false);
				function.addOutputVar(target);
			}
			call.getOutputVar(output).setValue(target.getId());
			return this;
		}

		Call then(String module, String block) {
			return call(module, block);
		}

		private Call bind(String input, String value, boolean byReference) {
			Variable var = call.getInputVar(input);
			if (var instanceof MultipleValueVariable multi) {
				MultipleValueVariable.Value element = new MultipleValueVariable.Value();
				element.value = value;
				element.byReference = byReference;
				multi.getValues().removeIf(v -> v.value.isEmpty());
				multi.getValues().add(element);
			} else {
				var.setValue(value);
				var.setValueByReference(byReference);
			}
			return this;
		}
	}

	/**
	 * Deploys the module with an instance on first use, then calls its function.
	 *
	 * @return the function's outputs by name
	 */
	Map<String, Object> run(Map<String, Object> params) throws Exception {
		return run(params, null);
	}

	/**
	 * @param channel the caller channel, or null for a call without one
	 */
	Map<String, Object> run(Map<String, Object> params, String channel) throws Exception {
		if (instanceId == null) {
			entryPoint.setName("run");
			entryPoint.setFunctionReference(function.createReference());
			project.getModule().addEntryPoint(entryPoint);
			registry.updateModule(project);
			var instance = registry.createModuleInstance(moduleId());
			registry.updateModuleInstance(instance);
			instanceId = instance.getObject().getId();
		}
		return registry.callEntryPoint(instanceId, entryPoint.getId(), params, false, channel, channel == null ? null : "1",
				channel == null ? null : new WaitingThread());
	}

	Map<String, Object> run() throws Exception {
		return run(Map.of());
	}

	String moduleId() {
		return project.getModule().getId();
	}

	String instanceId() {
		return instanceId;
	}

	@Override
	public void close() throws Exception {
		Module module = registry.getModule(moduleId());
		if (module != null) {
			registry.removeModule(module);
		}
	}
}
