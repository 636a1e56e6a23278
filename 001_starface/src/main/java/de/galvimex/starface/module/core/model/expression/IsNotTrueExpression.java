/*
 * Negation of IsTrue, symbol !: it keeps IsTrue's boolean operand setup and returns the opposite
 * of BooleanType.castToBoolean on the first input.
 */
package de.galvimex.starface.module.core.model.expression;

import de.galvimex.starface.module.core.model.dataType.BooleanType;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "isNotTrueExpression")
public class IsNotTrueExpression extends IsTrueExpression
{
    private static final long serialVersionUID = 1L;

    public IsNotTrueExpression()
    {
        super();
    }

    @Override
    public Object evaluate(Object... input)
    {
        // input[0] is read without a check, so callers must pass at least one value.
        return !BooleanType.castToBoolean(input[0]);
    }

    @Override
    public String getName()
    {
        return "IsNotTrue";
    }

    @Override
    public String getOperatorSymbol()
    {
        return "!";
    }
}
