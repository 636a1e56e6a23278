/*
 * Groups several sub-expressions under one operator. Evaluation, name, symbol and property key all
 * delegate to evalExpression, while the expressions list serves display, validation and id
 * remapping. The list is serialized to XML inside an "expressions" wrapper element. After a copy,
 * idChangesAfterCopy passes the same id map to the operator and to every sub-expression.
 */
package de.galvimex.starface.module.core.model.expression;

import de.galvimex.starface.module.core.model.ExecutableObject;

import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@XmlRootElement(name = "nestedExpression")
public class NestedExpression extends Expression {
    private static final long serialVersionUID = 1L;

    /**
     * Sub-expressions are shown in the GUI string and validated, but evaluate never reads them;
     * callers supply the inputs.
     */
    private List<Expression> expressions = new ArrayList<Expression>();
    private Expression evalExpression;

    @Override
    public Object evaluate(Object... input) {
        // With no operator set, evaluation yields null rather than a boolean.
        if (evalExpression == null) return null;
        return evalExpression.evaluate(input);
    }

    @Override
    public String getGUIString() {
        String symbol = evalExpression.getOperatorSymbol();
        StringBuilder sb = new StringBuilder();
        // Two or more sub-expressions are joined by the operator symbol and parenthesized, e.g. a,
        // b, c under "||" give "(a || b || c)". A single sub-expression is printed bare.
        if (expressions.size() > 1) {
            sb.append("(");
            for (int i = 0; i < expressions.size(); i++) {
                sb.append(expressions.get(i).getGUIString());
                if (i < expressions.size() - 1)
                    sb.append(" " + symbol + " ");
                else
                    sb.append(")");
            }
        } else {
            sb.append(expressions.get(0).getGUIString());
        }
        return sb.toString();
    }

    @Override
    public String getName() {
        return evalExpression.getName();
    }

    @Override
    public String getPropertyKey() {
        // The "Nested" suffix gives the grouped form a property key distinct from its operator's
        // own key.
        return evalExpression.getPropertyKey() + "Nested";
    }

    @Override
    public String getOperatorSymbol() {
        return evalExpression.getOperatorSymbol();
    }

    @XmlElementWrapper(name = "expressions")
    @XmlElementRef
    public List<Expression> getExpressions() {
        return this.expressions;
    }

    public void setExpressions(List<Expression> expressions) {
        this.expressions = expressions;
    }

    public Expression getEvalExpression() {
        return evalExpression;
    }

    public void setEvalExpression(Expression evalExpression) {
        this.evalExpression = evalExpression;
    }

    @Override
    public void validate(ExecutableObject component) {
        // Only the sub-expressions are validated; evalExpression is not passed to validate.
        for (Expression exp : expressions) {
            exp.validate(component);
        }
    }

    @Override
    public void idChangesAfterCopy(Map<String, String> changes) {
        if (evalExpression != null)
            evalExpression.idChangesAfterCopy(changes);
        for (Expression exp : expressions) {
            exp.idChangesAfterCopy(changes);
        }
    }

}
