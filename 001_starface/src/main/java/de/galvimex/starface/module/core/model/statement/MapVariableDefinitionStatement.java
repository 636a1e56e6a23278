/*
 * Deprecated variable definition fixed to type MAP, whose default value is a by-reference variable
 * with no value set.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;

import jakarta.xml.bind.annotation.XmlRootElement;

@Deprecated
@XmlRootElement(name = "mapVarDef")
public final class MapVariableDefinitionStatement extends VariableDefinitionStatement
{
	private static final long serialVersionUID = 1L;

	public MapVariableDefinitionStatement()
	{
		super();

		setName("Map variable definition");
		setDescription(
				"Define a new variable of type Map. A Map is an object that maps keys to values. If you add a key twice, the first will be overwritten");
	}

	@Override
	public VariableType getVarType()
	{
		return VariableType.MAP;
	}

	@Override
	protected Variable createDefaultValueVariable()
	{
		Variable ret = new Variable("", getVarType(), true, false);

		// The default is a reference with a null value rather than a literal; it is built the same
		// way as the list definition's default.
		ret.setValueByReference(true);
		ret.setValue(null);

		return ret;
	}
}
