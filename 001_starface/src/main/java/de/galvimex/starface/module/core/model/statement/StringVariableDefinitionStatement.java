/*
 * Deprecated variable definition fixed to type STRING, with an empty literal as its default.
 * getVarType and createDefaultValueVariable are the two hooks it overrides from the variable
 * definition base.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;

import jakarta.xml.bind.annotation.XmlRootElement;

@Deprecated
@XmlRootElement(name = "stringVarDef")
public final class StringVariableDefinitionStatement extends VariableDefinitionStatement
{
	private static final long serialVersionUID = 1L;

	public StringVariableDefinitionStatement()
	{
		super();

		setName("String variable definition");
		setDescription("Create a variable to contain a text, default value is an empty string");
	}

	@Override
	public VariableType getVarType()
	{
		return VariableType.STRING;
	}

	/**
	 * This empty default is a literal empty string, not a reference.
	 */
	@Override
	protected Variable createDefaultValueVariable()
	{
		// Uses the same constructor flags as the number and object definitions, unlike the list
		// and map ones.
		Variable ret = new Variable("", getVarType(), true, true);

		ret.setValueByReference(false);
		ret.setValue("");

		return ret;
	}
}
