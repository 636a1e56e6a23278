/*
 * A Variable that also carries an Expression. When ids are remapped after a copy, it first remaps
 * its own ids and then hands the same change map to the expression.
 */
package de.galvimex.starface.module.core.model;

import de.galvimex.starface.module.core.model.expression.Expression;

import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Map;

/**
 * Variable whose value is given by an expression.
 */
@XmlRootElement(name = "expressedVariable")
public class EvaluableVariable extends Variable {

    private static final long serialVersionUID = 1L;

    private Expression expression;

    @XmlElementRef
    public Expression getExpression() {
        return expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    @Override
    public void idChangesAfterCopy(Map<String, String> changes) {
        super.idChangesAfterCopy(changes);
        // The expression may be null, and in that case only the variable's own ids are remapped.
        if (expression != null) {
            expression.idChangesAfterCopy(changes);
        }
    }

}
