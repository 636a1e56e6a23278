/*
 * Evaluates "first != second" for two inputs of any type. Values of the same class compare with
 * equals. Mixed classes compare as doubles when either is a Number and as strings otherwise.
 */
package de.galvimex.starface.module.core.model.expression;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.dataType.NumberType;
import de.galvimex.starface.module.core.model.dataType.StringType;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "notEqualExpression")
public class NotEqualExpression extends BinaryExpression {
	private static final long serialVersionUID = 1L;

	@Override
	public Object evaluate(Object... input) {
		if (input == null || input.length < 2)
			return false;
		// Two nulls count as equal, so the result is false; exactly one null gives true.
		if (input[0] == null && input[1] == null)
			return false;
		if (input[0] == null || input[1] == null)
			return true;
		// Same class means plain equals: Integer 2 vs Integer 2 gives false. Integer 2 vs Double
		// 2.0 differ in class, fall through, and compare as 2.0 != 2.0, which is false.
		if (input[0].getClass().equals(input[1].getClass()))
			return !input[0].equals(input[1]);

		if (input[0] instanceof Number || input[1] instanceof Number) {
			Number n1 = NumberType.castToNumber(input[0]);
			Number n2 = NumberType.castToNumber(input[1]);
			return n1.doubleValue() != n2.doubleValue();
		} else {
			String val1 = StringType.toString(input[0]);
			String val2 = StringType.toString(input[1]);
			return !val1.equals(val2);
		}
	}

	@Override
	public String getName() {
		return "EqualsNot";
	}

	@Override
	public String getOperatorSymbol() {
		return "!=";
	}

	@Override
	protected Variable createFirstVariable() {
		Variable var = new Variable();
		// OBJECT typing lets either operand hold any kind of value.
		var.setType(VariableType.OBJECT);
		var.setName("first");
		return var;
	}

	@Override
	protected Variable createSecondVariable() {
		Variable var = new Variable();
		var.setType(VariableType.OBJECT);
		var.setName("second");
		return var;
	}
}
