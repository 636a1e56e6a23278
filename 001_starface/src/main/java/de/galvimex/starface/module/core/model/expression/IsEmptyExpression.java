/*
 * Unary test that is true when its single string-typed operand is blank, symbol empty. The operand
 * is turned into a string with StringType.toString and checked with StringUtils.isBlank. Text made
 * only of whitespace therefore counts as empty.
 */
package de.galvimex.starface.module.core.model.expression;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.dataType.StringType;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "isEmptyExpression")
public class IsEmptyExpression extends UnaryExpression
{

    private static final long serialVersionUID = 1L;

    public IsEmptyExpression()
    {
        super();
    }

    @Override
    public Object evaluate(Object... input)
    {
        if (input == null || input.length < 1)
        {
            // A null or empty input array counts as empty and gives true.
            return true;
        }
        else
        {
            // Only input[0] is looked at; for example, "  " gives true and " a " gives false.
            return StringUtils.isBlank(StringType.toString(input[0]));
        }
    }

    @Override
    public String getName()
    {
        return "IsEmpty";
    }

    @Override
    public String getOperatorSymbol()
    {
        return "empty";
    }

    @Override
    protected Variable createVariable()
    {
        // Unlike the binary operands, this variable gets no name.
        Variable var = new Variable();
        var.setType(VariableType.STRING);
        return var;
    }
}
