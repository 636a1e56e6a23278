/*
 * Loop container over a list. It declares a LIST input named list, and getAllVisibleVariables adds
 * the loop outputs foreach_index and foreach_entry to the inherited visible variables.
 * getGUIString resolves the input's value to a visible variable and shows that variable's name.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "forEachInList")
public final class ForEachElementInListStatement extends ExecutableContainer
{
	private static final String INPUT_LIST = "list";

	private static final long serialVersionUID = 1L;

	public ForEachElementInListStatement()
	{
		super();

		declareNewInputVar(INPUT_LIST, VariableType.LIST, true, false, false);

		setName("foreach (List)");
		setDescription("Loop over a list of objects");
	}

	public ForEachElementInListStatement(String listVar) throws SyntaxErrorException
	{
		this();
		setInputValue(INPUT_LIST, listVar, true);
	}

	@Override
	public List<Variable> getAllVisibleVariables(VariableType type, boolean strict)
	{
		List<Variable> ret = super.getAllVisibleVariables(type, strict);

		// Each output is appended only if the inherited list holds no equal entry, which avoids
		// duplicates. addVarToList receives type and strict to apply the filter.
		Variable var = getOutputIndex();
		if (!ret.contains(var))
		{
			addVarToList(ret, var, type, strict);
		}

		var = getOutputVarEntry();
		if (!ret.contains(var))
		{
			addVarToList(ret, var, type, strict);
		}

		return ret;
	}

	public Variable getListInput()
	{
		return getInputVar(INPUT_LIST);
	}

	public Variable getOutputIndex()
	{
		// A new Variable is built on every call; only the fixed id stays the same between calls.
		Variable var = new Variable("foreach_index", VariableType.NUMBER, false, false, true);
		var.setId("foreach_index");
		return var;
	}

	public Variable getOutputVarEntry()
	{
		Variable var = new Variable("foreach_entry", VariableType.OBJECT, false, false, true);
		var.setId("foreach_entry");
		return var;
	}

	@Override
	public String getGUIString()
	{
		Variable target = findVisibleVariable(getListInput().getValue());
		// If the input names no visible variable, the label is foreach(List ).
		return "foreach(List " + (target != null ? target.getName() : "") + ")";
	}
}
