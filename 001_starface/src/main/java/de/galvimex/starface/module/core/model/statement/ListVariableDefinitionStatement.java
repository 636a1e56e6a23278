/*
 * Deprecated variable definition fixed to type LIST, whose default value is a by-reference
 * variable with no value set.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;

import jakarta.xml.bind.annotation.XmlRootElement;

@Deprecated
@XmlRootElement(name = "listVarDef")
public final class ListVariableDefinitionStatement extends VariableDefinitionStatement
{
	private static final long serialVersionUID = 1L;

	public ListVariableDefinitionStatement()
	{
		super();

		setName("List variable definition");
		setDescription(
				"Defines a new variable of type List. A List is an ordered collection of objects, Lists may contain duplicate elements");
	}

	@Override
	public VariableType getVarType()
	{
		return VariableType.LIST;
	}

	@Override
	protected Variable createDefaultValueVariable()
	{
		Variable ret = new Variable("", getVarType(), true, false);

		// The default is a reference with a null value rather than a literal.
		ret.setValueByReference(true);
		ret.setValue(null);

		return ret;
	}
}
