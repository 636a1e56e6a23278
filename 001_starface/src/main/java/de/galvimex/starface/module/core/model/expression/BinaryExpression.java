/*
 * Base for expressions with two operands, kept as the first and second entries of the inherited
 * variable list. createInputVariables builds that list from the two factory methods that
 * subclasses supply. getGUIString renders it as (op1 symbol op2).
 */
package de.galvimex.starface.module.core.model.expression;

import de.galvimex.starface.module.core.model.Variable;

import java.util.ArrayList;
import java.util.List;

public abstract class BinaryExpression extends ExpressionWithVariables
{
    private static final long serialVersionUID = 3622513283877895509L;

    protected BinaryExpression()
    {
    }

    @Override
    public String getGUIString()
    {
        String op1;
        // A by-reference operand is shown by its variable name, and a literal by its value in
        // single quotes; for example, reference x and literal 5 with > render as (x > '5').
        if (getFirstVariable().getValueByReference())
        {
            op1 = getFirstVariable().getName();
        }
        else
        {
            op1 = "'" + getFirstVariable().getValue() + "'";
        }

        String op2;
        if (getSecondVariable().getValueByReference())
        {
            op2 = getSecondVariable().getName();
        }
        else
        {
            op2 = "'" + getSecondVariable().getValue() + "'";
        }
        return "(" + op1 + " " + getOperatorSymbol() + " " + op2 + ")";
    }

    /**
     * Returns null while no variable list is set; getGUIString calls both getters without a null
     * check, so it needs the list set.
     */
    public Variable getFirstVariable()
    {
        if (getVariables() == null)
        {
            return null;
        }
        else
        {
            return getVariables().get(0);
        }
    }

    public Variable getSecondVariable()
    {
        if (getVariables() == null)
        {
            return null;
        }
        else
        {
            return getVariables().get(1);
        }
    }

    @Override
    protected List<Variable> createInputVariables()
    {
        // Index 0 must be the first operand and index 1 the second, as getFirstVariable and
        // getSecondVariable read them.
        ArrayList<Variable> ret = new ArrayList<Variable>(2);
        ret.add(createFirstVariable());
        ret.add(createSecondVariable());
        return ret;
    }

    protected abstract Variable createFirstVariable();

    protected abstract Variable createSecondVariable();
}
