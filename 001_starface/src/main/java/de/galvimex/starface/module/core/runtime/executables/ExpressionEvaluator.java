/*
 * Evaluates an expression tree against a namespace: nested expressions evaluate their children
 * recursively and pass the results, in order, to their eval expression, while leaf expressions
 * with variables resolve each variable to a value first.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.expression.Expression;
import de.galvimex.starface.module.core.model.expression.ExpressionWithVariables;
import de.galvimex.starface.module.core.model.expression.NestedExpression;
import de.galvimex.starface.module.core.runtime.Namespace;

public class ExpressionEvaluator {

	public static Object evaluate(Expression expr, Namespace ns) {
		if (expr instanceof NestedExpression) {
			NestedExpression nexp = (NestedExpression) expr;
			// A nested expression without an eval expression yields FALSE instead of failing, as
			// does any other expression type at the end.
			if (nexp.getEvalExpression() == null) {
				return Boolean.FALSE;
			}
			Object[] params = new Object[nexp.getExpressions().size()];
			int index = 0;
			for (Expression innerExp : nexp.getExpressions()) {
				params[index++] = evaluate(innerExp, ns);
			}
			return nexp.getEvalExpression().evaluate(params);
		} else if (expr instanceof ExpressionWithVariables) {
			ExpressionWithVariables ewv = (ExpressionWithVariables) expr;
			Object[] params = new Object[ewv.getVariables() == null ? 0 : ewv.getVariables().size()];
			for (int index = 0; index < params.length; index++) {
				Variable variable = ewv.getVariables().get(index);
				// By-reference variables hold a variable name that is looked up in the namespace,
				// others hold the literal; both are cast to the variable's declared type.
				if (variable.getValueByReference()) {
					params[index] = ewv.getVariables().get(index).getType().cast(ns.getVariableValue(variable.getValue()));
				} else {
					params[index] = ewv.getVariables().get(index).getType().cast(variable.getValue());
				}
			}
			return ewv.evaluate(params);
		}
		return Boolean.FALSE;
	}
}
