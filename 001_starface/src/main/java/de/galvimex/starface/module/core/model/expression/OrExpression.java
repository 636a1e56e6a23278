/*
 * Returns true as soon as any input converts to true through BooleanType.castToBoolean, and false
 * otherwise. It reads every input it gets, not just two, so it also serves as an n-ary OR.
 */
package de.galvimex.starface.module.core.model.expression;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.dataType.BooleanType;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "orExpression")
public class OrExpression extends BinaryExpression {
	private static final long serialVersionUID = 1L;

	@Override
	public Object evaluate(Object... input) {
		// A null or empty input array gives false.
		if (input == null || input.length < 1)
			return false;

		// Short-circuits: inputs after the first true one are not converted.
		for (Object i : input) {
			Boolean b = BooleanType.castToBoolean(i);
			if (b)
				return true;
		}
		return false;
	}

	@Override
	public String getName() {
		return "Or";
	}

	@Override
	public String getOperatorSymbol() {
		return "||";
	}

	@Override
	protected Variable createFirstVariable() {
		Variable var = new Variable();
		var.setType(VariableType.BOOLEAN);
		var.setName("first");
		return var;
	}

	@Override
	protected Variable createSecondVariable() {
		Variable var = new Variable();
		var.setType(VariableType.BOOLEAN);
		var.setName("second");
		return var;
	}
}
