/*
 * Models assigning a value to a variable, written to XML as the element "varAssign". The target is
 * stored as the value of an output variable and is resolved as a key through findVisibleVariable.
 * The value input holds either a literal or, when by reference, the key of a source variable.
 * validate and getGUIString resolve the target the same way.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.errors.VariableNotFoundError;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "varAssign")
public final class VariableAssignmentStatement extends ExecutableObject {
    private static final long serialVersionUID = 1L;

    public static final String INPUT_TARGET = "target";
    public static final String INPUT_TARGET_DESCRIPTION = "Variable that will contain the new value";
    public static final String INPUT_VALUE = "value";
    public static final String INPUT_VALUE_DESCRIPTION = "Select a variable to get the value from or use the input field for direct value assignment";

    public VariableAssignmentStatement() {
        setName("variable assignment");
        setDescription("Assigns a value to a variable");

        declareNewOutputVar(INPUT_TARGET, INPUT_TARGET_DESCRIPTION, VariableType.OBJECT, false);
        declareNewInputVar(INPUT_VALUE, INPUT_VALUE_DESCRIPTION, VariableType.OBJECT, true, true, false);
    }

    /**
     * When byReference is true, value is treated as the key of a source variable; when false, it
     * is stored as a literal. Example: ("x", "5", false) shows "x = '5'" once x resolves to a
     * visible variable.
     */
    public VariableAssignmentStatement(String targetVar, String value, boolean byReference) {
        this();
        setInputValue(INPUT_VALUE, value, byReference);
        setOutputTarget(INPUT_TARGET, targetVar);
    }

    @Override
    public void validate() {
        super.validate();

        if (getDisabled()) {
            return;
        }

        // A blank target only adds a warning. A non-blank target that resolves to no visible
        // variable adds an error.
        if (StringUtils.isBlank(getTargetVar())) {
            addWarning("No destination variable assigned");
        } else {
            Variable target = findVisibleVariable(getTargetVar());
            if (target == null) {
                addError(new VariableNotFoundError("No destination variable found for assignment statement"));
            }
        }
    }

    public String getTargetVar() {
        return getOutputVarValue(INPUT_TARGET);
    }

    public Variable getValueVar() {
        return getInputVar(INPUT_VALUE);
    }

    @Override
    public String getGUIString() {
        // A blank target and an unresolved target both fall back to the generic label.
        if (StringUtils.isBlank(getTargetVar())) {
            return "Variable assignment";
        }

        Variable targetVar = findVisibleVariable(getTargetVar());
        if (targetVar == null) {
            return "Variable assignment";
        }
        Variable assign = getValueVar();
        // Label cases: a literal gives name = 'value', and a null literal appears as 'null'. A
        // reference with a blank key gives name = ''. A reference to an unknown variable gives
        // name = null. Otherwise the label is name = sourceName.
        if (!assign.getValueByReference()) {
            return targetVar.getName() + " = '" + assign.getValue() + "'";
        } else {
            if (StringUtils.isBlank(assign.getValue())) {
                return targetVar.getName() + " = ''";
            } else {
                Variable sourceVar = findVisibleVariable(assign.getValue());
                if (sourceVar == null) {
                    return targetVar.getName() + " = null";
                } else {
                    return targetVar.getName() + " = " + sourceVar.getName();
                }
            }
        }
    }
}
