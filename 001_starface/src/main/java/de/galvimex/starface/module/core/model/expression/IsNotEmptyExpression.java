/*
 * Unary test that is true when its single string-typed operand has any non-whitespace text, symbol
 * !empty. The operand is turned into a string with StringType.toString and checked with
 * StringUtils.isNotBlank. It gives the opposite result of IsEmptyExpression.
 */
package de.galvimex.starface.module.core.model.expression;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.dataType.StringType;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "isNotEmptyExpression")
public class IsNotEmptyExpression extends UnaryExpression
{

    private static final long serialVersionUID = 1L;

    public IsNotEmptyExpression()
    {
        super();
    }

    @Override
    protected Variable createVariable()
    {
        Variable var = new Variable();
        var.setType(VariableType.STRING);
        return var;
    }

    @Override
    public Object evaluate(Object... input)
    {
        if (input == null || input.length < 1)
        {
            // A null or empty input array counts as empty, so the result is false.
            return false;
        }
        else
        {
            // Only input[0] is used, and whitespace-only text such as "  " gives false.
            return (StringUtils.isNotBlank(StringType.toString(input[0])));
        }
    }

    @Override
    public String getName()
    {
        return "IsNotEmpty";
    }

    @Override
    public String getOperatorSymbol()
    {
        return "!empty";
    }
}
