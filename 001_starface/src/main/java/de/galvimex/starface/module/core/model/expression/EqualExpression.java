/*
 * Equality expression over two object-typed operands named first and second, symbol ==. Two nulls
 * are equal and a single null is unequal. Otherwise inputs of the same class are compared with
 * equals, and inputs where either side is a Number are compared numerically. Everything else is
 * compared by string form.
 */
package de.galvimex.starface.module.core.model.expression;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.dataType.NumberType;
import de.galvimex.starface.module.core.model.dataType.StringType;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "equalExpression")
public class EqualExpression extends BinaryExpression
{
    private static final long serialVersionUID = 1L;

    public EqualExpression()
    {
        super();
    }

    @Override
    public Object evaluate(Object... input)
    {
        // Fewer than two inputs give false.
        if (input == null || input.length < 2)
        {
            return false;
        }
        else if (input[0] == null && input[1] == null)
        {
            return true;
        }
        else if (input[0] == null || input[1] == null)
        {
            return false;
        }
        else
        {
            // Same class uses that class's own equals, so two Strings "5" and "5.0" are unequal.
            if (input[0].getClass().equals(input[1].getClass()))
            {
                return input[0].equals(input[1]);
            }
            else if (input[0] instanceof Number || input[1] instanceof Number)
            {
                // Different classes with at least one Number: both are cast to Number and compared
                // as doubles; for example, Integer 5 and Long 5 give 5.0 == 5.0, which is true.
                Number n1 = NumberType.castToNumber(input[0]);
                Number n2 = NumberType.castToNumber(input[1]);
                return n1.doubleValue() == n2.doubleValue();
            }
            else
            {
                // Neither side is a Number and the classes differ, so the strings from
                // StringType.toString are compared.
                String val1 = StringType.toString(input[0]);
                String val2 = StringType.toString(input[1]);
                return (val1.equals(val2));
            }
        }
    }

    @Override
    public String getName()
    {
        return "Equals";
    }

    @Override
    public String getOperatorSymbol()
    {
        return "==";
    }

    @Override
    protected Variable createFirstVariable()
    {
        Variable var = new Variable();
        var.setType(VariableType.OBJECT);
        var.setName("first");
        return var;
    }

    @Override
    protected Variable createSecondVariable()
    {
        Variable var = new Variable();
        var.setType(VariableType.OBJECT);
        var.setName("second");
        return var;
    }
}
