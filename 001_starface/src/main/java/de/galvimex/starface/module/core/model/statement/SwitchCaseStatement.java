/*
 * Case block inside a switch. It holds an OBJECT condition input given as a literal and shows it
 * as case 'value'. When enabled, after the base checks, it reports a syntax error if its direct
 * parent is not a SwitchStatement.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.errors.SyntaxError;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "case")
public class SwitchCaseStatement extends ExecutableContainer
{
	private static final long serialVersionUID = 1L;

	public SwitchCaseStatement()
	{
		super();

		final Variable var = new Variable("condition", VariableType.OBJECT, false, true, false);
		// Literal mode means the condition value is shown as entered rather than resolved to a
		// variable.
		var.setValueByReference(false);

		addInputVar(var);

		setName("switch-case");
		setDescription(
				"Case-block for a switch-statement. If the condition matches the variable given in"
				+ " the switch-statement, the subsequent block of code will get executed."
				+ " This component automatically creates a break-statement, i.e. the break"
				+ " is not visualized in the edit view).");
	}

	public Variable getConditionVariable()
	{
		return getInputVar("condition");
	}

	@Override
	public String getGUIString()
	{
		// For example, a condition value 3 gives case '3'; an unset value shows as case 'null'.
		return "case '" + getConditionVariable().getValue() + "'";
	}

	@Override
	public void validate()
	{
		super.validate();

		if (getDisabled() == true)
		{
			return;
		}

		// A null parent also produces the error.
		if (getParent() == null || !(getParent() instanceof SwitchStatement))
		{
			addError(new SyntaxError("'case' statement placed outside of 'switch' statement"));
		}

	}
}
