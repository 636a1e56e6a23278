/*
 * While loop whose condition is an expression. The constructor replaces the inherited inputs with
 * a single hidden boolean EvaluableVariable named condition, which holds an IsTrueExpression. GUI
 * text and validation use that expression, and as a WhileLoopStatement subclass it satisfies the
 * loop check of break and continue.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.EvaluableVariable;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.expression.ExpressionFactory;
import de.galvimex.starface.module.core.model.expression.IsTrueExpression;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "while2")
public final class EvaluableWhileLoopStatement extends WhileLoopStatement implements IEvaluableStatement {

    private static final long serialVersionUID = 1L;


    public EvaluableWhileLoopStatement() {
        // Clears the inherited inputs so condition is the only one and getConditionVar returns it.
        this.getInputVars().clear();

        EvaluableVariable var = new EvaluableVariable();
        var.setType(VariableType.BOOLEAN);
        var.getPossibleValues().add(VariableType.BOOLEAN_TRUE);
        var.getPossibleValues().add(VariableType.BOOLEAN_FALSE);

        var.setName("condition");
        var.setVisible(false);
        var.setValueByReference(true);

        IsTrueExpression eq = ExpressionFactory.newExpressionWithVariables(IsTrueExpression.class);
        var.setExpression(eq);

        this.addInputVar(var);
        this.setName("while");
        this.setDescription("Loop over a section of code while the condition evaluates to true");
    }


    /**
     * Delegates to the default constructor first so the condition variable exists before its value
     * is set.
     */
    public EvaluableWhileLoopStatement(final String val, final boolean byReference) throws SyntaxErrorException {
        this();
        this.setInputValue("condition", val, byReference);
    }


    @Override
    public Variable getConditionVar() {
        return this.getInputVar("condition");
    }


    @Override
    public String getGUIString() {
        // An evaluable condition renders its expression. Otherwise a reference shows its
        // variable's name, or nothing when unresolved, giving while(), where the if statement
        // prints undefined; a literal shows as it stands.
        if (getConditionVar() instanceof EvaluableVariable) {
            String expression = ((EvaluableVariable) getConditionVar()).getExpression().getGUIString();
            return "while(" + expression + ")";
        }

        String ret = "while(";
        if (getConditionVar().getValueByReference()) {
            Variable target = this.findVisibleVariable(getConditionVar().getValue());
            ret += ((target != null) ? target.getName() : "") + ")";
        } else {
            ret += getConditionVar().getValue() + ")";
        }
        return ret;
    }


    @Override
    public EvaluableVariable getEvaluableVariable() {
        return (EvaluableVariable) getConditionVar();
    }


    @Override
    public void validate() {
        // Base checks run first; unless the statement is disabled, the condition's expression is
        // then validated with this statement passed in.
        super.validate();

        if (this.getDisabled()) {
            return;
        }

        // validate conditional expression
        getEvaluableVariable().getExpression().validate(this);
    }
}
