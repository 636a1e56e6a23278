/*
 * Statement that copies a source value into a destination variable as a separate object. The
 * destination is declared as the output INPUT_TARGET and the source as the input INPUT_VALUE.
 * validate checks that the destination is set and visible, and warns when the source variable's
 * data type carries CloneRestricted. getGUIString renders a readable summary of the copy.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.dataType.DataTypeAttribute;
import de.galvimex.starface.module.core.model.errors.NotCloneableWarning;
import de.galvimex.starface.module.core.model.errors.VariableNotFoundError;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "varCopy")
public final class CopyVariableStatement extends ExecutableObject {

    private static final long serialVersionUID = 1L;

    /**
     * Name and description of the destination output; the name is the key that getTargetVar reads.
     */
    public static final String INPUT_TARGET = "target",
            INPUT_TARGET_DESCRIPTION = "Select variable that should be copied";

    /**
     * Name and description of the source input; the name is the key that getValueVar reads.
     */
    public static final String INPUT_VALUE = "value",
            INPUT_VALUE_DESCRIPTION = "Variable that will contain the new value";


    /**
     * Sets name and description and declares the target and value variables
     */
    public CopyVariableStatement() {
        this.setName("Copy variable");
        this.setDescription("Copies an variable as independed object. " +
                "Attention: not all data types can be copied! Copying of " +
                "Stream objects and databasa connections is not supported.");
        this.declareNewOutputVar(INPUT_TARGET, INPUT_TARGET_DESCRIPTION, VariableType.OBJECT, false);
        this.declareNewInputVar(INPUT_VALUE, INPUT_VALUE_DESCRIPTION, VariableType.OBJECT, true, false, false);
    }


    /**
     * Runs the default constructor first so both variables exist, then binds the source (literal
     * or reference per byReference) and the destination.
     */
    public CopyVariableStatement(final String targetVar, final String value, final boolean byReference) {
        this();
        this.setInputValue(INPUT_VALUE, value, byReference);
        this.setOutputTarget(INPUT_TARGET, targetVar);
    }


    @Override
    public void validate() {
        super.validate();

        if (this.getDisabled()) {
            return;
        }
        // A blank destination ends validation here with a warning, so the later checks do not run.
        if (StringUtils.isBlank(this.getTargetVar())) {
            this.addWarning("No destination variable assigned");
            return;
        }

        // An unresolvable destination is an error, but validation goes on to the clone check.
        Variable target = this.findVisibleVariable(this.getTargetVar());
        if (target == null) {
            this.addError(new VariableNotFoundError("No destination variable found for copy statement"));
        }

        Variable variable = this.getValueVar();
        // The input's value is looked up as a variable name; a value that names no visible
        // variable yields null and so no clone warning.
        variable = this.findVisibleVariable(variable.getValue());
        if ((variable != null) &&
                (variable.getType().getDataType().getAttributes().contains(DataTypeAttribute.CloneRestricted))) {
            this.addWarning(new NotCloneableWarning(variable));
        }
    }


    public String getTargetVar() {
        return this.getOutputVarValue(INPUT_TARGET);
    }


    public Variable getValueVar() {
        return this.getInputVar(INPUT_VALUE);
    }


    /**
     * Falls back to Copy variable when the destination is blank or not visible. Example with
     * destination a: literal 5 gives a (copy of) '5'; a reference to b gives a (copy of) b; a
     * blank reference gives a = ''; an unresolved reference gives a = null.
     */
    @Override
    public String getGUIString() {
        if (StringUtils.isBlank(this.getTargetVar())) {
            return "Copy variable";
        }
        Variable targetVar = this.findVisibleVariable(this.getTargetVar());
        if (targetVar == null) {
            return "Copy variable";
        }

        Variable assign = this.getValueVar();

        if (!assign.getValueByReference()) {
            return targetVar.getName() + " (copy of) '" + assign.getValue() + "'";
        } else if (StringUtils.isBlank(assign.getValue())) {
            return targetVar.getName() + " = ''";
        }

        Variable sourceVar = this.findVisibleVariable(assign.getValue());
        if (sourceVar == null) {
            return targetVar.getName() + " = null";
        }

        return targetVar.getName() + " (copy of) " + sourceVar.getName();
    }
}
