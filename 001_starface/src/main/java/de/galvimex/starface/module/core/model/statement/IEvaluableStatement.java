/*
 * Contract for statements that expose an evaluable variable, a name, and their visible variables
 * filtered by type and a strict flag.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.EvaluableVariable;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;

import java.util.List;

public interface IEvaluableStatement
{
	EvaluableVariable getEvaluableVariable();

	String getName();

	List<Variable> getAllVisibleVariables(VariableType type, boolean strict);
}
