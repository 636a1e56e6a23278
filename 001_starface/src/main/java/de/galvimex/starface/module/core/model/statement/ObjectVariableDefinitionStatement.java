/*
 * Deprecated variable definition fixed to type OBJECT, whose default is a literal empty string.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;

import jakarta.xml.bind.annotation.XmlRootElement;

@Deprecated
@XmlRootElement(name = "objectVarDef")
public final class ObjectVariableDefinitionStatement extends VariableDefinitionStatement
{
	private static final long serialVersionUID = 1L;

	public ObjectVariableDefinitionStatement()
	{
		super();

		setName("Variable definition");
		setDescription("Create a variable to contain an object, default value is an empty string");
	}

	@Override
	public VariableType getVarType()
	{
		return VariableType.OBJECT;
	}

	@Override
	protected Variable createDefaultValueVariable()
	{
		Variable ret = new Variable("", getVarType(), true, true);

		// The value is a literal, not a reference, so the empty value is stored as text rather
		// than resolved as a variable name.
		ret.setValueByReference(false);
		ret.setValue("");

		return ret;
	}
}
