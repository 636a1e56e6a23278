package de.galvimex.starface.module.core;

import static org.junit.jupiter.api.Assertions.fail;

import de.galvimex.starface.TestStart;
import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleInstanceProject;
import de.galvimex.starface.module.core.model.ModuleProject;
import de.galvimex.starface.module.core.model.ObjectReference;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.entryPoint.EntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.LifeCycleEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.RpcEntryPoint;
import de.galvimex.starface.module.core.model.expression.BinaryExpression;
import de.galvimex.starface.module.core.model.expression.ExpressionFactory;
import de.galvimex.starface.module.core.model.expression.GreaterThanExpression;
import de.galvimex.starface.module.core.model.expression.LessThanExpression;
import de.galvimex.starface.module.core.model.statement.EvaluableIfStatement;
import de.galvimex.starface.module.core.model.statement.EvaluableWhileLoopStatement;
import de.galvimex.starface.module.core.model.statement.ForEachElementInListStatement;
import de.galvimex.starface.module.core.model.statement.FunctionCallStatement;
import de.galvimex.starface.module.core.model.statement.IEvaluableStatement;
import de.galvimex.starface.module.core.model.statement.TypedVariableDefinition;
import de.galvimex.starface.module.core.model.statement.VariableAssignmentStatement;
import de.galvimex.starface.module.core.runtime.ModuleRuntime;
import de.galvimex.starface.module.core.runtime.persistence.IPersister;

import de.starface.core.component.StarfaceComponentProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Modules built in code, as the Module Designer builds them, saved and run through the registry
 * that TestStart boots. Every module saved here is removed again by {@link #removeAll()}.
 */
public final class TestModules {

	private static final List<String> SAVED = new ArrayList<>();

	private TestModules() {
	}

	/**
	 * The demo module:
	 * <ul>
	 * <li>"max": the greatest number of the list "items" (a variable definition, a loop over the
	 * list, an if and assignments);</li>
	 * <li>"sum": "start" (an input of the module, configured per instance) plus 1 + 2 + ... +
	 * "limit", counted in a while loop with calls of the built-in block Math-2;</li>
	 * <li>"Recorder", a function in Java (the class file in the module's folder).</li>
	 * </ul>
	 * The RPC entry points "max", "sum" and "record" call them, and a lifecycle entry point for each
	 * stage, named after it, calls Recorder.
	 */
	public static Module demo(String name) throws Exception {
		Module module = Module.createNewModule();
		module.setName(name);
		Variable start = input(module, "start", VariableType.NUMBER);

		Function max = function(module, "max");
		Variable items = input(max, "items", VariableType.LIST);
		max.declareNewOutputVar("max", null, VariableType.NUMBER, true);
		TypedVariableDefinition best = define(max, "best", VariableType.NUMBER, "0");
		ForEachElementInListStatement loop = add(max, new ForEachElementInListStatement());
		loop.setInputValue("list", items.getId(), true);
		EvaluableIfStatement greater = add(loop, condition(new EvaluableIfStatement(), GreaterThanExpression.class, "foreach_entry", best.getId()));
		add(greater, new VariableAssignmentStatement(best.getId(), "foreach_entry", true));
		add(max, new VariableAssignmentStatement(max.getOutputVar("max").getId(), best.getId(), true));

		Function sum = function(module, "sum");
		Variable limit = input(sum, "limit", VariableType.NUMBER);
		sum.declareNewOutputVar("total", null, VariableType.NUMBER, true);
		String total = sum.getOutputVar("total").getId();
		TypedVariableDefinition i = define(sum, "i", VariableType.NUMBER, "0");
		add(sum, new VariableAssignmentStatement(total, start.getId(), true));
		EvaluableWhileLoopStatement counting = add(sum, condition(new EvaluableWhileLoopStatement(), LessThanExpression.class, i.getId(), limit.getId()));
		add(counting, plus(i.getId(), "1", i.getId()));
		add(counting, plus(total, i.getId(), total));

		entryPoint(module, new RpcEntryPoint(), "max", max.createReference());
		entryPoint(module, new RpcEntryPoint(), "sum", sum.createReference());
		entryPoint(module, new RpcEntryPoint(), "record", recorder(module));
		for (LifeCycleEntryPoint.Stage stage : LifeCycleEntryPoint.Stage.values()) {
			entryPoint(module, new LifeCycleEntryPoint(), stage.name(), recorder(module)).setStage(stage);
		}
		return module;
	}

	public static Function function(Module module, String name) {
		Function function = new Function();
		function.setName(name);
		module.addFunction(function);
		return function;
	}

	/**
	 * Declares an input variable whose value is given, not referenced.
	 */
	public static Variable input(ExecutableObject owner, String name, VariableType type) {
		Variable variable = owner.declareNewInputVar(name, type, true, true, true);
		variable.setValueByReference(false);
		return variable;
	}

	public static <T extends ExecutableObject> T add(ExecutableContainer container, T statement) {
		container.addChild(statement);
		return statement;
	}

	public static TypedVariableDefinition define(ExecutableContainer container, String name, VariableType type, String value) {
		TypedVariableDefinition definition = new TypedVariableDefinition();
		definition.setType(type);
		definition.setVariableName(name);
		definition.setDefaultValue(value);
		return add(container, definition);
	}

	/**
	 * Sets the condition of an if or while to compare two variables (given by id).
	 */
	public static <T extends IEvaluableStatement> T condition(T statement, Class<? extends BinaryExpression> kind, String first, String second) {
		BinaryExpression expression = ExpressionFactory.newExpressionWithVariables(kind);
		expression.getFirstVariable().setValueByReference(true);
		expression.getFirstVariable().setValue(first);
		expression.getSecondVariable().setValueByReference(true);
		expression.getSecondVariable().setValue(second);
		statement.getEvaluableVariable().setExpression(expression);
		return statement;
	}

	/**
	 * Sets the condition of an if or while to compare a variable (given by id) with a value.
	 */
	public static <T extends IEvaluableStatement> T conditionValue(T statement, Class<? extends BinaryExpression> kind, String variable, String value) {
		condition(statement, kind, variable, value);
		((BinaryExpression) statement.getEvaluableVariable().getExpression()).getSecondVariable().setValueByReference(false);
		return statement;
	}

	/**
	 * A call of the built-in block Math-2: target = a + b, where a is a variable (id) and b a
	 * variable id or a literal.
	 */
	public static FunctionCallStatement plus(String a, String b, String target) throws Exception {
		FunctionCallStatement call = builtIn("starface.math", "Math-2").createFunctionCall();
		call.setInputValue("operand", "Add", false);
		call.setInputValue("a", a, true);
		call.setInputValue("b", b, !b.matches("\\d+"));
		call.setOutputTarget("result", target);
		return call;
	}

	public static Function builtIn(String moduleId, String functionName) throws Exception {
		return TestStart.registry().getModule(moduleId).getFunctionByName(functionName);
	}

	public static ObjectReference recorder(Module module) {
		return new ObjectReference(module.getId(), Recorder.class.getSimpleName(), Recorder.class.getSimpleName());
	}

	public static <T extends EntryPoint> T entryPoint(Module module, T entryPoint, String name, ObjectReference function) {
		entryPoint.setName(name);
		entryPoint.setFunctionReference(function);
		if (entryPoint instanceof RpcEntryPoint rpc) {
			rpc.setType(RpcEntryPoint.Type.XMLRPC_noauth);
		}
		module.addEntryPoint(entryPoint);
		return entryPoint;
	}

	/**
	 * Saves the module through the registry, as the Module Designer does, with the class file of
	 * Recorder in its folder.
	 */
	public static void save(Module module) throws Exception {
		// started first: a start moves a folder without a module descriptor away
		ModuleRegistry registry = TestStart.registry();
		File dir = new File(ModuleRegistry.MODULES_REPO_DIR, module.getId());
		dir.mkdirs();
		try (InputStream in = Recorder.class.getResourceAsStream("Recorder.class")) {
			Files.write(new File(dir, "Recorder.class").toPath(), in.readAllBytes());
		}
		SAVED.add(module.getId());
		registry.updateModule(new ModuleProject(module));
	}

	/**
	 * Creates an instance of the saved module, enables and saves it, as the Module Manager does;
	 * returns its id.
	 */
	public static String instance(Module module, String name) throws Exception {
		ModuleRegistry registry = TestStart.registry();
		ModuleInstanceProject instance = registry.createModuleInstance(module.getId(), name);
		registry.activateModuleInstance(instance, true);
		return instance.getObject().getId();
	}

	public static String install(Module module, String instanceName) throws Exception {
		save(module);
		return instance(module, instanceName);
	}

	public static Map<String, Object> call(String instanceId, Module module, String entryPoint, Map<String, Object> params) throws Exception {
		return TestStart.registry().callEntryPoint(instanceId, module.getEntryPointByName(entryPoint).getId(), params, false, null, null, null);
	}

	/**
	 * Lets {@link #removeAll()} remove a module that the registry made (a copy, an import).
	 */
	public static void track(String moduleId) {
		SAVED.add(moduleId);
	}

	/**
	 * Removes every module saved here, with its instances, as the Module Manager does.
	 */
	public static void removeAll() throws Exception {
		ModuleRegistry registry = TestStart.registry();
		for (String id : SAVED) {
			if (registry.getModule(id) != null) {
				registry.removeModule(registry.getModule(id));
			}
		}
		SAVED.clear();
	}

	/**
	 * The module data store of the saved module with this id.
	 */
	public static IPersister persister(String moduleId) {
		return StarfaceComponentProvider.getInstance().fetch(ModuleRuntime.class).getModule(moduleId).getPersister();
	}

	/**
	 * How often Recorder ran for the instance (by name) and entry point.
	 */
	public static int runs(String instanceName, String entryPoint) {
		Object count = ModuleRuntime.getSystemScopeVariables().get(instanceName + "." + entryPoint);
		return count == null ? 0 : (Integer) count;
	}

	/**
	 * Waits up to 10 s until Recorder ran at least the given number of times.
	 */
	public static void awaitRuns(String instanceName, String entryPoint, int count) throws InterruptedException {
		for (int i = 0; i < 200 && runs(instanceName, entryPoint) < count; i++) {
			Thread.sleep(50);
		}
		if (runs(instanceName, entryPoint) < count) {
			fail(instanceName + "." + entryPoint + " ran " + runs(instanceName, entryPoint) + " times, expected " + count);
		}
	}
}
