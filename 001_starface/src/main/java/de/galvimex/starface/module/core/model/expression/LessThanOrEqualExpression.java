/*
 * Evaluates "first <= second" for two inputs. It compares numerically when either side is a Number
 * and compares string forms otherwise, and a null operand sorts before any value.
 */
package de.galvimex.starface.module.core.model.expression;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.dataType.NumberType;
import de.galvimex.starface.module.core.model.dataType.StringType;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "lessThanOrEqualExpression")
public class LessThanOrEqualExpression extends BinaryExpression {
	private static final long serialVersionUID = 1L;

	@Override
	public Object evaluate(Object... input) {
		// With fewer than two inputs there is nothing to compare, so the result is false.
		if (input == null || input.length < 2)
			return false;
		// A null first operand counts as smallest, so null <= null and null <= x are true. A null
		// second operand with a non-null first gives false.
		if (input[0] == null && input[1] == null)
			return true;
		if (input[0] == null)
			return true;
		if (input[1] == null)
			return false;

		// One Number side is enough: the other side goes through NumberType.castToNumber and both
		// compare as doubles.
		if (input[0] instanceof Number || input[1] instanceof Number) {
			Number n1 = NumberType.castToNumber(input[0]);
			Number n2 = NumberType.castToNumber(input[1]);
			return n1.doubleValue() <= n2.doubleValue();
		} else {
			String val1 = StringType.toString(input[0]);
			String val2 = StringType.toString(input[1]);
			// String order follows String.compareTo, so "10" <= "9" is true because '1' sorts
			// before '9'.
			return val1.compareTo(val2) <= 0;
		}
	}

	@Override
	public String getName() {
		return "LessThanOrEqual";
	}

	@Override
	public String getOperatorSymbol() {
		return "<=";
	}

	@Override
	protected Variable createFirstVariable() {
		Variable var = new Variable();
		var.setType(VariableType.NUMBER);
		var.setName("first");
		return var;
	}

	@Override
	protected Variable createSecondVariable() {
		Variable var = new Variable();
		var.setType(VariableType.NUMBER);
		var.setName("second");
		return var;
	}
}
