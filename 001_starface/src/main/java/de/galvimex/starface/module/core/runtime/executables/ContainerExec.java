/*
 * Turns a block of the model into a tree of executors once, at construction, and runs it statement
 * by statement. The constructor hands each child to createExecutable, which picks the executor by
 * statement type and passes this block as parent, so nested blocks build their own subtrees before
 * this constructor returns. At run time each child runs through BaseExec.execute, which handles
 * the call stack and debugger steps, and the block stops at the first result that is neither null
 * nor OK. BaseExec.getFollowers reads the children through getChildren to find the later siblings
 * of an executor.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.statement.BeanShellScript;
import de.galvimex.starface.module.core.model.statement.BooleanVariableDefinitionStatement;
import de.galvimex.starface.module.core.model.statement.BreakStatement;
import de.galvimex.starface.module.core.model.statement.ContinueStatement;
import de.galvimex.starface.module.core.model.statement.CopyVariableStatement;
import de.galvimex.starface.module.core.model.statement.ElseStatement;
import de.galvimex.starface.module.core.model.statement.ExitIfChannelDownStatement;
import de.galvimex.starface.module.core.model.statement.ExitStatement;
import de.galvimex.starface.module.core.model.statement.ForEachElementInListStatement;
import de.galvimex.starface.module.core.model.statement.ForEachElementInMapStatement;
import de.galvimex.starface.module.core.model.statement.ForkedFunctionCallStatement;
import de.galvimex.starface.module.core.model.statement.FunctionCallStatement;
import de.galvimex.starface.module.core.model.statement.IfNotStatement;
import de.galvimex.starface.module.core.model.statement.IfStatement;
import de.galvimex.starface.module.core.model.statement.ListVariableDefinitionStatement;
import de.galvimex.starface.module.core.model.statement.MapVariableDefinitionStatement;
import de.galvimex.starface.module.core.model.statement.NumberVariableDefinitionStatement;
import de.galvimex.starface.module.core.model.statement.ObjectVariableDefinitionStatement;
import de.galvimex.starface.module.core.model.statement.RegisterForCallEventsCallStatement;
import de.galvimex.starface.module.core.model.statement.ReturnIfChannelDownStatement;
import de.galvimex.starface.module.core.model.statement.ReturnStatement;
import de.galvimex.starface.module.core.model.statement.StringVariableDefinitionStatement;
import de.galvimex.starface.module.core.model.statement.SwitchCaseStatement;
import de.galvimex.starface.module.core.model.statement.SwitchDefaultStatement;
import de.galvimex.starface.module.core.model.statement.SwitchStatement;
import de.galvimex.starface.module.core.model.statement.SynchronizedBlockStatement;
import de.galvimex.starface.module.core.model.statement.TypedVariableDefinition;
import de.galvimex.starface.module.core.model.statement.UnRegisterForCallEventsCallStatement;
import de.galvimex.starface.module.core.model.statement.VariableAssignmentStatement;
import de.galvimex.starface.module.core.model.statement.WhileLoopStatement;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Executor of a block: builds an executor for each child statement and runs them in order.
 */
public abstract class ContainerExec<E extends ExecutableContainer> extends BaseExec<E> {

	/**
	 * Filled only in the constructor and in the container's order, so a position here matches the
	 * position in the model; getFollowers depends on that order.
	 */
	private final List<BaseExec<? extends ExecutableObject>> children = new ArrayList<>();

	protected ContainerExec(ContainerExec<? extends ExecutableContainer> parent, E container) throws SyntaxErrorException {
		super(parent, container);
		for (ExecutableObject child : container.getChildren()) {
			// A SyntaxErrorException from any descendant leaves this constructor uncaught, so no
			// partly built block executor is kept.
			children.add(createExecutable(child));
		}
	}

	/**
	 * Runs the children in order. A BREAK, CONTINUE or RETURN result stops the block and is passed
	 * up; the loops handle BREAK and CONTINUE, and RETURN ends the function.
	 */
	@Override
	protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {
		for (BaseExec<? extends ExecutableObject> child : children) {
			StatementResult result = child.execute(context);
			// Null and OK both mean go on. For example, with children [assign, break, assign], the
			// break returns BREAK, this method returns it at once and the second assignment never
			// runs.
			if (result != null && result.getResultCode() != StatementResult.ResultCode.OK) {
				return result;
			}
		}
		// Reaching the end of the block gives null, which the enclosing block treats like OK.
		return null;
	}

	public List<BaseExec<? extends ExecutableObject>> getChildren() {
		// A read-only view, so callers can look up executors but cannot add or remove them.
		return Collections.unmodifiableList(children);
	}

	/**
	 * Disabled statements (comments always count as disabled) become EmptyExec, so they do nothing
	 * but still stand between an if and its else. The evaluable if and while statements extend the
	 * plain ones and share their executors.
	 */
	private BaseExec<? extends ExecutableObject> createExecutable(ExecutableObject child) throws SyntaxErrorException {
		// Checked before the type switch, so a disabled statement of any type, even one with no
		// case below, never reaches the default branch and never fails the build.
		if (child.getDisabled()) {
			return new EmptyExec(this, child);
		}
		// In a pattern switch the compiler rejects a case that follows a case for one of its
		// supertypes, so a subtype added here must go above its supertype.
		return switch (child) {
			case IfStatement s -> new IfExecutable(this, s);
			case IfNotStatement s -> new IfNotExecutable(this, s);
			case ElseStatement s -> new ElseExec(this, s);
			case WhileLoopStatement s -> new WhileLoopExec(this, s);
			case ForEachElementInListStatement s -> new ForEachElementInListExec(this, s);
			case ForEachElementInMapStatement s -> new ForEachElementInMapExec(this, s);
			case SwitchStatement s -> new SwitchExecutable(this, s);
			case SwitchCaseStatement s -> new SwitchCaseExecutable(this, s);
			case SwitchDefaultStatement s -> new SwitchDefaultExecutable(this, s);
			case SynchronizedBlockStatement s -> new SynchronizeBlockExec(this, s);
			case BreakStatement s -> new BreakExec(this, s);
			case ContinueStatement s -> new ContinueExec(this, s);
			case ReturnStatement s -> new ReturnExec(this, s);
			case ReturnIfChannelDownStatement s -> new ReturnIfChannelDownExec(this, s);
			case ExitStatement s -> new ExitExec(this, s);
			case ExitIfChannelDownStatement s -> new ExitIfChannelDownExec(this, s);
			case FunctionCallStatement s -> new FunctionCallExec(this, s);
			case ForkedFunctionCallStatement s -> new ForkedFunctionCallExec(this, s);
			case RegisterForCallEventsCallStatement s -> new RegisterForCallEventsCallStatementExec(this, s);
			case UnRegisterForCallEventsCallStatement s -> new UnRegisterForCallEventsExec(this, s);
			// TypedVariableDefinition gets TypedVarDefExec; the per-type definitions that follow
			// get the deprecated VarDefExec subclasses, such as BooleanVariableDefExec.
			case TypedVariableDefinition s -> new TypedVarDefExec(this, s);
			case BooleanVariableDefinitionStatement s -> new BooleanVariableDefExec(this, s);
			case ListVariableDefinitionStatement s -> new ListVariableDefinitionExec(this, s);
			case MapVariableDefinitionStatement s -> new MapVariableDefinitionExec(this, s);
			case NumberVariableDefinitionStatement s -> new NumberVariableDefExec(this, s);
			case ObjectVariableDefinitionStatement s -> new ObjectVariableDefinitionExec(this, s);
			case StringVariableDefinitionStatement s -> new StringVariableDefExec(this, s);
			case VariableAssignmentStatement s -> new VariableAssignmentExec(this, s);
			case CopyVariableStatement s -> new CopyVariableExec(this, s);
			case BeanShellScript s -> new BeanShellScriptExec(this, s);
			// A model element with no case here fails the build of the whole function body, and
			// the element is attached to the exception, instead of being skipped at run time.
			default -> throw new SyntaxErrorException(child, "Unsupported statement " + child.getClass().getName(), null);
		};
	}
}
