/*
 * Less-than comparison of two number-typed operands named first and second, symbol <. Null ranks
 * below any value: a null left side is less than a non-null right side, and a null right side
 * never loses. Non-null inputs are compared as doubles when either is a Number. Otherwise they are
 * compared by lexicographic string order.
 */
package de.galvimex.starface.module.core.model.expression;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.dataType.NumberType;
import de.galvimex.starface.module.core.model.dataType.StringType;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "lessThanExpression")
public class LessThanExpression extends BinaryExpression
{
    private static final long serialVersionUID = 1L;

    public LessThanExpression()
    {
        super();
    }

    @Override
    public Object evaluate(Object... input)
    {
        if (input == null || input.length < 2)
        {
            // Fewer than two inputs give false.
            return false;
        }
        else if (input[0] == null && input[1] == null)
        {
            // Two nulls are treated as equal, so neither is less.
            return false;
        }
        else if (input[0] == null)
        {
            return true;
        }
        else if (input[1] == null)
        {
            return false;
        }
        else
        {
            // Strings are compared with String.compareTo, so "10" < "9" is true because '1' sorts
            // before '9'.
            if (!(input[0] instanceof Number) && !(input[1] instanceof Number))
            {
                String val1 = StringType.toString(input[0]);
                String val2 = StringType.toString(input[1]);

                return (val1.compareTo(val2) < 0);
            }
            else
            {
                // One Number on either side makes the comparison numeric; for example, 2 and 2.5
                // give 2.0 < 2.5, which is true.
                Number n1 = NumberType.castToNumber(input[0]);
                Number n2 = NumberType.castToNumber(input[1]);

                return (n1.doubleValue() < n2.doubleValue());
            }
        }
    }

    @Override
    public String getName()
    {
        return "LessThan";
    }

    @Override
    public String getOperatorSymbol()
    {
        return "<";
    }

    @Override
    protected Variable createFirstVariable()
    {
        Variable var = new Variable();
        var.setType(VariableType.NUMBER);
        var.setName("first");
        return var;
    }

    @Override
    protected Variable createSecondVariable()
    {
        Variable var = new Variable();
        var.setType(VariableType.NUMBER);
        var.setName("second");
        return var;
    }
}
