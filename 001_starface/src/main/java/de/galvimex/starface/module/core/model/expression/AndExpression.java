/*
 * Boolean AND expression with two boolean-typed inputs named first and second, shown with the
 * symbol &&. Evaluation casts each given input with BooleanType.castToBoolean. It is true only if
 * every input is true.
 */
package de.galvimex.starface.module.core.model.expression;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.dataType.BooleanType;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Arrays;

@XmlRootElement(name = "andExpression")
public class AndExpression extends BinaryExpression
{
    private static final long serialVersionUID = 1L;

    public AndExpression()
    {
        super();
    }

    @Override
    public Object evaluate(Object... input)
    {
        // A null or empty input array gives false, instead of the true that allMatch would return
        // for an empty stream.
        if (input == null || input.length < 1)
        {
            return false;
        }
        else
        {
            // Every given input counts, not only two; allMatch stops at the first false, so (true,
            // false, true) stops after the second value and gives false.
            return Arrays.stream(input).allMatch(BooleanType::castToBoolean);
        }
    }

    @Override
    public String getName()
    {
        return "And";
    }

    @Override
    public String getOperatorSymbol()
    {
        return "&&";
    }

    @Override
    protected Variable createFirstVariable()
    {
        Variable var = new Variable();
        var.setType(VariableType.BOOLEAN);
        var.setName("first");
        return var;
    }

    @Override
    protected Variable createSecondVariable()
    {
        Variable var = new Variable();
        var.setType(VariableType.BOOLEAN);
        var.setName("second");
        return var;
    }
}
