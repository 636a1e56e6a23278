/*
 * Unary test that casts its single input with BooleanType.castToBoolean and returns the result,
 * symbol ?. Its default operand is a literal boolean, set to false.
 */
package de.galvimex.starface.module.core.model.expression;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.dataType.BooleanType;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;

@XmlRootElement(name = "isTrueExpression")
public class IsTrueExpression extends UnaryExpression
{

    private static final long serialVersionUID = 1L;

    public IsTrueExpression()
    {
        super();
    }

    @Override
    public Object evaluate(Object... input)
    {
        // input[0] is read without a check, so at least one input is required.
        return BooleanType.castToBoolean(input[0]);
    }

    @Override
    public String getName()
    {
        return "IsTrue";
    }

    @Override
    public String getOperatorSymbol()
    {
        return "?";
    }

    @Override
    protected Variable createVariable()
    {
        // The operand is named variable and is a literal, not a reference, starting at false. Its
        // choices are placed in a new ArrayList, so this variable has its own list.
        Variable var = new Variable();
        var.setName("variable");
        var.setType(VariableType.BOOLEAN);
        var.setPossibleValues(new ArrayList<String>(VariableType.BOOLEAN.getPossibleValues()));
        var.setValueByReference(false);
        var.setValue(VariableType.BOOLEAN_FALSE);
        return var;
    }
}
