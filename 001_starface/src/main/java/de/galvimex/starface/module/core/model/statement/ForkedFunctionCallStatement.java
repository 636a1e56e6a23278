/*
 * Base for call statements described as invoking a function in a new thread. The target starts as
 * an empty reference, and initForTarget copies a chosen function's reference, inputs, name and
 * description onto the statement.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.ObjectReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ForkedFunctionCallStatement extends AbstractFunctionCallStatement
{
	private static final long serialVersionUID = 1L;

	protected ForkedFunctionCallStatement()
	{
		super();
		// The overridable defaults run from the constructor, so a subclass override executes
		// before that subclass's own fields are initialised.
		initWithDefaults();
	}

	protected void initWithDefaults()
	{
		setName("fork");

		ObjectReference ref = new ObjectReference();
		setTarget(ref);
		setDescription("Invokes a function in new thread");
	}

	public void initForTarget(Function function)
	{
		// A null function resets the defaults and clears the inputs with an empty list.
		if (function == null)
		{
			initWithDefaults();
			setInputVars(new ArrayList<>(0));
		}
		else
		{
			ObjectReference targetReference = function.createReference();
			setTarget(targetReference);

			FunctionCallStatement call = function.createFunctionCall();
			setInputVars(call.getInputVars());

			setDescription(call.getDescription());
			setDescriptionURL(call.getDescriptionURL());
			setName(call.getName());
		}
	}

	public List<Function> getPossibleTargets()
	{
		// Returns a read-only view of the parent module's functions and needs a parent module to
		// be set.
		return Collections.unmodifiableList(getParentModule().getFunctions());
	}

	@Override
	protected boolean validateOutputVariables(Function func)
	{
		return false;
	}
}
