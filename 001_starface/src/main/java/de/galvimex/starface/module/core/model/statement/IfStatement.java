/*
 * Deprecated container described as running its body when a boolean condition holds. It declares
 * one condition input, renders it in getGUIString, and disables a directly following else along
 * with itself. The class is not final, so subclasses reuse this behaviour.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.errors.DeprecatedWarning;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The if flow control element.
 */
@Deprecated
@XmlRootElement(name = "if")
public class IfStatement extends ExecutableContainer
{
	private static final long serialVersionUID = 1L;

	public IfStatement()
	{
		super();

		// The condition lists BOOLEAN_TRUE and BOOLEAN_FALSE as its possible values.
		final Variable var = new Variable("condition", VariableType.BOOLEAN, true, true, false);
		var.getPossibleValues().add(VariableType.BOOLEAN_TRUE);
		var.getPossibleValues().add(VariableType.BOOLEAN_FALSE);

		addInputVar(var);

		setName("if");
		setDescription(
				"An If-Statement tells your program to execute a section of code only if the test evaluates to true");
	}

	public Variable getCondition()
	{
		return getInputVar("condition");
	}

	@Override
	public String getGUIString()
	{
		String ret = "if(";

		// When set by reference, the value names a variable, and the label shows its resolved name
		// or undefined. Otherwise the literal is shown, for example a value x gives if(x).
		if (getCondition().getValueByReference() == true)
		{
			Variable target = findVisibleVariable(getCondition().getValue());
			if (target == null)
			{
				ret += "undefined)";
			}
			else
			{
				ret += target.getName() + ")";
			}
		}
		else
		{
			ret += getCondition().getValue() + ")";
		}

		return ret;
	}

	@Override
	public void validate()
	{
		super.validate();

		if (getDisabled())
		{
			return;
		}

		// This is an exact class check, so subclasses keep the base validation but get no
		// deprecation warning.
		if (getClass().equals(IfStatement.class))
		{
			addWarning(new DeprecatedWarning("Deprecated statement"));
		}
	}

	@Override
	public void disable()
	{
		super.disable();

		ExecutableObject follower = getFollower();
		// A following else is disabled together with this statement.
		if (follower != null && follower instanceof ElseStatement)
		{
			follower.disable();
		}
	}
}
