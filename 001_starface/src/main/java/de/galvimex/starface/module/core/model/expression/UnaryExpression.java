/*
 * Base for one-operand expressions. The single input variable comes from the subclass's
 * createVariable, wrapped in an immutable one-element list, and is read back through getVariable.
 */
package de.galvimex.starface.module.core.model.expression;

import de.galvimex.starface.module.core.model.Variable;

import java.util.Collections;
import java.util.List;

public abstract class UnaryExpression extends ExpressionWithVariables {
	private static final long serialVersionUID = -4051499463990295645L;

	public Variable getVariable() {
		if (getVariables() == null)
			return null;
		return getVariables().get(0);
	}

	@Override
	protected List<Variable> createInputVariables() {
		return Collections.singletonList(createVariable());
	}

	@Override
	public String getGUIString() {
		String op;
		// A variable passed by reference shows its name; a literal shows its value in single
		// quotes, e.g. value 5 gives the symbol followed by "('5')".
		if (getVariable().getValueByReference())
			op = getVariable().getName();
		else
			op = "'" + getVariable().getValue() + "'";
		return getOperatorSymbol() + "(" + op + ")";
	}

	protected abstract Variable createVariable();
}
