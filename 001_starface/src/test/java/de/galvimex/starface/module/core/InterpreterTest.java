/*
 * Checks the statement interpreter end to end: each test assembles a function "f" from statements
 * with the TestModules helpers, where add places a statement under a function or a parent
 * statement and returns it, and input, output and define declare variables whose ids the
 * statements refer to. The module is then installed as an instance and "f" is called through its
 * RPC entry point with a map of inputs; the returned map holds the outputs that were set. In
 * VariableAssignmentStatement and setInputValue a true flag makes the value the id or name of a
 * variable, false makes it a constant. Modules are removed after each test, so each uses its own
 * instance name.
 */
package de.galvimex.starface.module.core;

import static de.galvimex.starface.module.core.TestModules.add;
import static de.galvimex.starface.module.core.TestModules.awaitRuns;
import static de.galvimex.starface.module.core.TestModules.call;
import static de.galvimex.starface.module.core.TestModules.condition;
import static de.galvimex.starface.module.core.TestModules.conditionValue;
import static de.galvimex.starface.module.core.TestModules.define;
import static de.galvimex.starface.module.core.TestModules.input;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.entryPoint.RpcEntryPoint;
import de.galvimex.starface.module.core.model.expression.EqualExpression;
import de.galvimex.starface.module.core.model.expression.ExpressionFactory;
import de.galvimex.starface.module.core.model.expression.GreaterThanExpression;
import de.galvimex.starface.module.core.model.expression.LessThanExpression;
import de.galvimex.starface.module.core.model.expression.NestedExpression;
import de.galvimex.starface.module.core.model.statement.BeanShellScript;
import de.galvimex.starface.module.core.model.statement.BreakStatement;
import de.galvimex.starface.module.core.model.statement.ContinueStatement;
import de.galvimex.starface.module.core.model.statement.DelayedForkedFunctionCallStatement;
import de.galvimex.starface.module.core.model.statement.ElseStatement;
import de.galvimex.starface.module.core.model.statement.EvaluableIfStatement;
import de.galvimex.starface.module.core.model.statement.ExitStatement;
import de.galvimex.starface.module.core.model.statement.ForEachElementInListStatement;
import de.galvimex.starface.module.core.model.statement.ForEachElementInMapStatement;
import de.galvimex.starface.module.core.model.statement.IfStatement;
import de.galvimex.starface.module.core.model.statement.FunctionCallStatement;
import de.galvimex.starface.module.core.model.statement.ImmediatelyForkedCallStatement;
import de.galvimex.starface.module.core.model.statement.ReturnStatement;
import de.galvimex.starface.module.core.model.statement.SwitchCaseStatement;
import de.galvimex.starface.module.core.model.statement.SwitchDefaultStatement;
import de.galvimex.starface.module.core.model.statement.SwitchStatement;
import de.galvimex.starface.module.core.model.statement.TypedVariableDefinition;
import de.galvimex.starface.module.core.model.statement.VariableAssignmentStatement;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The interpreter: functions built of statements, run through the runtime from an entry point.
 */
class InterpreterTest {

	@AfterEach
	void removeModules() throws Exception {
		TestModules.removeAll();
	}

	/**
	 * A module with the function "f", called by the RPC entry point "f".
	 */
	private static Function function(Module module) {
		// The RPC entry point named "f" refers to the function, which is how call(instance,
		// module, "f", ...) reaches it.
		Function function = TestModules.function(module, "f");
		TestModules.entryPoint(module, new RpcEntryPoint(), "f", function.createReference());
		return function;
	}

	/**
	 * A bare new module, so the function holds only the statements a test adds.
	 */
	private static Module module(String name) {
		Module module = Module.createNewModule();
		module.setName(name);
		return module;
	}

	/**
	 * Returns the variable id, since assignments and output targets name variables by id, not by
	 * name.
	 */
	private static String output(Function function, String name, VariableType type) {
		function.declareNewOutputVar(name, null, type, true);
		return function.getOutputVar(name).getId();
	}

	@Test
	void functionOfStatementsComputesItsOutput() throws Exception {
		Module module = TestModules.demo("Interpreter Demo");
		String instance = TestModules.install(module, "int1");
		// The demo function "max" over 3, 9 and 4 yields 9, compared as a double since the number
		// type may vary.
		assertEquals(9.0, ((Number) call(instance, module, "max", Map.of("items", List.of(3, 9, 4))).get("max")).doubleValue());
	}

	@Test
	void breakContinueAndReturnLeaveLoops() throws Exception {
		Module module = module("Loop Demo");
		Function f = function(module);
		String items = input(f, "items", VariableType.LIST).getId();
		String map = input(f, "map", VariableType.MAP).getId();
		String last = output(f, "last", VariableType.NUMBER);
		String after = output(f, "after", VariableType.STRING);
		// Trace for items 1 to 5: 1 and 2 are assigned to last, 3 hits continue and skips the
		// assignment, 4 hits break, so last ends at 2.
		ForEachElementInListStatement loop = add(f, new ForEachElementInListStatement(items));
		// The break test comes first in the loop body, so an element equal to 4 never reaches the
		// assignment.
		add(add(loop, conditionValue(new EvaluableIfStatement(), EqualExpression.class, "foreach_entry", "4")), new BreakStatement());
		add(add(loop, conditionValue(new EvaluableIfStatement(), EqualExpression.class, "foreach_entry", "3")), new ContinueStatement());
		add(loop, new VariableAssignmentStatement(last, "foreach_entry", true));
		// A return inside the map loop leaves the whole function, so with a non-empty map "after"
		// stays unset; with an empty map the loop body never runs and "after" becomes "yes".
		add(add(f, new ForEachElementInMapStatement(map)), new ReturnStatement());
		add(f, new VariableAssignmentStatement(after, "yes", false));
		String instance = TestModules.install(module, "loop1");

		Map<String, Object> out = call(instance, module, "f", Map.of("items", List.of(1, 2, 3, 4, 5), "map", Map.of("k", "v")));
		assertEquals(2, ((Number) out.get("last")).intValue());
		assertNotEquals("yes", out.get("after"));
		assertEquals("yes", call(instance, module, "f", Map.of("items", List.of(), "map", Map.of())).get("after"));
	}

	@Test
	void switchIfAndElseTakeTheirBranch() throws Exception {
		Module module = module("Branch Demo");
		Function f = function(module);
		String x = input(f, "x", VariableType.STRING).getId();
		String picked = output(f, "picked", VariableType.STRING);
		String sign = output(f, "sign", VariableType.STRING);
		SwitchStatement choice = add(f, new SwitchStatement());
		// The switch compares the variable x by reference against each case's constant.
		choice.setInputValue("condition", x, true);
		// Builds a case per letter that sets picked to the upper-case letter, so "b" gives "B";
		// anything else falls to the default "D".
		for (String value : List.of("a", "b")) {
			SwitchCaseStatement match = add(choice, new SwitchCaseStatement());
			match.setInputValue("condition", value, false);
			add(match, new VariableAssignmentStatement(picked, value.toUpperCase(), false));
		}
		add(add(choice, new SwitchDefaultStatement()), new VariableAssignmentStatement(picked, "D", false));
		add(add(f, conditionValue(new EvaluableIfStatement(), EqualExpression.class, x, "b")), new VariableAssignmentStatement(sign, "is b", false));
		// The else follows the if as the next sibling in the function, not as a child of it.
		add(add(f, new ElseStatement()), new VariableAssignmentStatement(sign, "not b", false));
		// an if whose constant condition was left empty counts as false
		IfStatement empty = add(f, new IfStatement());
		// Constant mode with an empty string; the assertions below show picked keeps its switch
		// value, so this branch is not taken.
		empty.getCondition().setValueByReference(false);
		empty.getCondition().setValue("");
		add(empty, new VariableAssignmentStatement(picked, "empty", false));
		String instance = TestModules.install(module, "branch1");

		// Comparing whole maps also shows no other output was set, such as picked being
		// overwritten with "empty".
		assertEquals(Map.of("picked", "B", "sign", "is b"), call(instance, module, "f", Map.of("x", "b")));
		assertEquals(Map.of("picked", "D", "sign", "not b"), call(instance, module, "f", Map.of("x", "z")));
	}

	@Test
	void calledFunctionHasItsOwnVariables() throws Exception {
		Module module = module("Scope Demo");
		Function inner = TestModules.function(module, "inner");
		String y = output(inner, "y", VariableType.NUMBER);
		// The inner function declares its own x with value 2 and copies it into its output y.
		add(inner, new VariableAssignmentStatement(y, define(inner, "x", VariableType.NUMBER, "2").getId(), true));
		Function f = function(module);
		String outer = output(f, "outer", VariableType.NUMBER);
		String fromInner = output(f, "fromInner", VariableType.NUMBER);
		TypedVariableDefinition x = define(f, "x", VariableType.NUMBER, "1");
		FunctionCallStatement call = add(f, inner.createFunctionCall());
		// Routes the inner output y into the outer variable fromInner.
		call.setOutputTarget("y", fromInner);
		add(f, new VariableAssignmentStatement(outer, x.getId(), true));
		String instance = TestModules.install(module, "scope1");

		Map<String, Object> out = call(instance, module, "f", Map.of());
		// The outer x stays 1, so the inner definition of x did not touch the caller's variable of
		// the same name.
		assertEquals(1, ((Number) out.get("outer")).intValue());
		assertEquals(2, ((Number) out.get("fromInner")).intValue());
	}

	@Test
	void expressionsAndScriptsComputeValues() throws Exception {
		Module module = module("Expression Demo");
		Function f = function(module);
		String a = input(f, "a", VariableType.NUMBER).getId();
		String b = input(f, "b", VariableType.NUMBER).getId();
		String text = output(f, "text", VariableType.STRING);
		String both = output(f, "both", VariableType.STRING);
		// The script reads the inputs a and b by name and writes the output text; with a=2 and b=3
		// it yields "sum 5".
		add(f, new BeanShellScript("text = \"sum \" + (a + b);"));
		// (a < b) and (b > 0)
		NestedExpression and = ExpressionFactory.newAndNestedExpression();
		// The if statements built here are only used to make the comparison expressions, which are
		// moved into the AND; condition compares two variables, conditionValue a variable and a
		// constant.
		and.getExpressions().add(condition(new EvaluableIfStatement(), LessThanExpression.class, a, b).getEvaluableVariable().getExpression());
		and.getExpressions().add(conditionValue(new EvaluableIfStatement(), GreaterThanExpression.class, b, "0").getEvaluableVariable().getExpression());
		EvaluableIfStatement test = add(f, new EvaluableIfStatement());
		test.getEvaluableVariable().setExpression(and);
		add(test, new VariableAssignmentStatement(both, "yes", false));
		String instance = TestModules.install(module, "expr1");

		// a=2, b=3: 2 < 3 and 3 > 0 both hold, so both is "yes"; with a=3, b=2 the first
		// comparison fails.
		assertEquals(Map.of("text", "sum 5", "both", "yes"), call(instance, module, "f", Map.of("a", 2, "b", 3)));
		assertNotEquals("yes", call(instance, module, "f", Map.of("a", 3, "b", 2)).get("both"));
	}

	@Test
	void forksRunOnTheirOwnAndExitEndsTheRun() throws Exception {
		Module module = module("Fork Demo");
		Function f = function(module);
		String reached = output(f, "reached", VariableType.STRING);
		// The immediate fork calls the recorder right away, apart from the caller's run.
		add(f, new ImmediatelyForkedCallStatement()).setTarget(TestModules.recorder(module));
		DelayedForkedFunctionCallStatement later = add(f, new DelayedForkedFunctionCallStatement());
		later.setTarget(TestModules.recorder(module));
		// The delayed fork calls the recorder again after the given delay, on its own.
		later.getDelayVariable().setValue("300");
		// Exit ends the run here, so the assignment after it never runs and the output map is
		// empty.
		add(f, new ExitStatement());
		add(f, new VariableAssignmentStatement(reached, "yes", false));
		String instance = TestModules.install(module, "fork1");

		assertTrue(call(instance, module, "f", Map.of()).isEmpty());
		// The two forked recorder calls still run after the caller has exited, and are awaited as
		// two runs under entry point "f".
		awaitRuns("fork1", "f", 2);
	}
}
