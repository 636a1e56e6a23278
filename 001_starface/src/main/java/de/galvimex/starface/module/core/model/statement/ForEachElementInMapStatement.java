/*
 * Loop container over a map. It declares a MAP input named map, and getAllVisibleVariables adds
 * the OBJECT outputs foreach_key and foreach_value to the inherited visible variables.
 * getGUIString shows the name of the visible variable that the input refers to.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "forEachInMap")
public final class ForEachElementInMapStatement extends ExecutableContainer
{
	private static final long serialVersionUID = 1L;

	private static final String INPUT_MAP = "map";

	public ForEachElementInMapStatement()
	{
		super();

		declareNewInputVar(INPUT_MAP, VariableType.MAP, true, false, false);

		setName("foreach (Map)");
		setDescription("Loop over a map of objects");
	}

	public ForEachElementInMapStatement(String listVar)
	{
		this();
		// Stores listVar as the value of the map input.
		setInputValue(INPUT_MAP, listVar, true);
	}

	@Override
	public List<Variable> getAllVisibleVariables(VariableType type, boolean strict)
	{
		List<Variable> ret = super.getAllVisibleVariables(type, strict);

		// Each output is added only when no equal entry is already present, so the result holds no
		// duplicates.
		Variable variable = getOutputKey();
		if (!ret.contains(variable))
		{
			addVarToList(ret, variable, type, strict);
		}

		variable = getOutputValue();
		if (!ret.contains(variable))
		{
			addVarToList(ret, variable, type, strict);
		}

		return ret;
	}

	public Variable getMapInput()
	{
		return getInputVar(INPUT_MAP);
	}

	public Variable getOutputKey()
	{
		// A new instance is created on each call, identified by the fixed id foreach_key.
		Variable variable = new Variable("foreach_key", VariableType.OBJECT);
		variable.setId("foreach_key");
		return variable;
	}

	public Variable getOutputValue()
	{
		Variable variable = new Variable("foreach_value", VariableType.OBJECT);
		variable.setId("foreach_value");
		return variable;
	}

	@Override
	public String getGUIString()
	{
		Variable target = findVisibleVariable(getMapInput().getValue());
		// An unresolved input gives the label foreach(Map ).
		return "foreach(Map " + (target != null ? target.getName() : "") + ")";
	}
}
