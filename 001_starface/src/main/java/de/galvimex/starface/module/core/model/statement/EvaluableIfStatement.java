/*
 * If statement whose condition is an expression rather than a plain boolean input. The constructor
 * replaces the inherited inputs with one hidden boolean EvaluableVariable named condition, which
 * holds a new IsTrueExpression. The GUI text and validation both go through that expression, and
 * because the class extends IfStatement, a following else accepts it.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.EvaluableVariable;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.expression.ExpressionFactory;
import de.galvimex.starface.module.core.model.expression.IsTrueExpression;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "if2")
public final class EvaluableIfStatement extends IfStatement implements IEvaluableStatement {

    private static final long serialVersionUID = 1L;


    public EvaluableIfStatement() {
        // Clears the inputs declared by the superclass, so condition becomes the only input and
        // getCondition finds this variable.
        this.getInputVars().clear();

        EvaluableVariable var = new EvaluableVariable();
        var.setType(VariableType.BOOLEAN);
        var.getPossibleValues().add(VariableType.BOOLEAN_TRUE);
        var.getPossibleValues().add(VariableType.BOOLEAN_FALSE);

        var.setName("condition");
        var.setVisible(false);
        // Hidden from the input list and marked by-reference; the condition's meaning comes from
        // the attached expression.
        var.setValueByReference(true);

        IsTrueExpression eq = ExpressionFactory.newExpressionWithVariables(IsTrueExpression.class);
        var.setExpression(eq);

        this.addInputVar(var);
        this.setName("if");
        this.setDescription("An if-statement causes the function to execute " +
                "a subordinate section of code only if the specified condition is met");
    }


    @Override
    public Variable getCondition() {
        return this.getInputVar("condition");
    }


    @Override
    public String getGUIString() {
        // Normal path: shows the expression's own text inside if(...). The branches below cover a
        // condition that is not evaluable: a reference shows its variable's name or undefined, and
        // a literal shows as it stands.
        if (getCondition() instanceof EvaluableVariable) {
            String expression = ((EvaluableVariable) getCondition()).getExpression().getGUIString();
            return "if(" + expression + ")";
        }

        String ret = "if(";
        if (getCondition().getValueByReference()) {
            Variable target = this.findVisibleVariable(getCondition().getValue());
            if (target == null) {
                ret += "undefined)";
            } else {
                ret += target.getName() + ")";
            }
        } else {
            ret += getCondition().getValue() + ")";
        }
        return ret;
    }


    @Override
    public EvaluableVariable getEvaluableVariable() {
        return (EvaluableVariable) getCondition();
    }


    @Override
    public void validate() {
        // Base validation runs first; disabled statements skip the expression check, and the
        // expression is validated with this statement passed in.
        super.validate();

        if (this.getDisabled()) {
            return;
        }

        // validate conditional expression
        this.getEvaluableVariable().getExpression().validate(this);
    }
}
