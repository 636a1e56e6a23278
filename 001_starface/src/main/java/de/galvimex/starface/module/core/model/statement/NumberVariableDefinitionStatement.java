/*
 * Deprecated variable definition fixed to type NUMBER, whose default is the literal 0.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;

import jakarta.xml.bind.annotation.XmlRootElement;

@Deprecated
@XmlRootElement(name = "numberVarDef")
public final class NumberVariableDefinitionStatement extends VariableDefinitionStatement
{
	private static final long serialVersionUID = 1L;

	public NumberVariableDefinitionStatement()
	{
		super();

		setName("Number variable definition");
		setDescription("Create a variable to contain a number, default value is 0");
	}

	@Override
	public VariableType getVarType()
	{
		return VariableType.NUMBER;
	}

	@Override
	protected Variable createDefaultValueVariable()
	{
		Variable ret = new Variable("", getVarType(), true, true);

		// The value is a literal, not a reference, so the string 0 is the value itself rather than
		// the name of another variable.
		ret.setValueByReference(false);
		ret.setValue("0");

		return ret;
	}
}
