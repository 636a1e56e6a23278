/*
 * Deprecated while-loop container, written to XML as the element "while". It has one boolean
 * input, "condition", whose possible values are the true and false constants. The condition is
 * either a literal or, when by reference, a key that findVisibleVariable resolves to build the
 * label. validate warns about deprecation only for this exact class.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.errors.DeprecatedWarning;

import jakarta.xml.bind.annotation.XmlRootElement;

@Deprecated
@XmlRootElement(name = "while")
public class WhileLoopStatement extends ExecutableContainer {
    private static final long serialVersionUID = 1L;

    public WhileLoopStatement() {
        Variable var = new Variable("condition", VariableType.BOOLEAN, true, true, false);
        var.getPossibleValues().add(VariableType.BOOLEAN_TRUE);
        var.getPossibleValues().add(VariableType.BOOLEAN_FALSE);
        addInputVar(var);
        setName("while");
        setDescription("Loop over section a of code while the condition evaluates to true");
    }

    /**
     * Sets the condition as a literal or a reference, depending on byReference.
     */
    public WhileLoopStatement(String val, boolean byReference) throws SyntaxErrorException {
        this();
        setInputValue("condition", val, byReference);

    }

    public Variable getConditionVar() {
        return getInputVar("condition");
    }

    @Override
    public String getGUIString() {
        String ret = "while(";
        if (getConditionVar().getValueByReference()) {
            Variable target = findVisibleVariable(getConditionVar().getValue());
            // A reference that does not resolve to a visible variable shows as "while()".
            ret += (target != null ? target.getName() : "") + ")";
        } else {
            // A literal condition is shown as is, so an unset value appears as "while(null)".
            ret += getConditionVar().getValue() + ")";
        }
        return ret;
    }

    @Override
    public void validate() {
        super.validate();
        if (getDisabled()) {
            return;
        }

        // The check is on the exact class, so subclasses do not get this deprecation warning from
        // here.
        if (this.getClass().equals(WhileLoopStatement.class)) {
            addWarning(new DeprecatedWarning("Deprecated statement"));
        }
    }

}
