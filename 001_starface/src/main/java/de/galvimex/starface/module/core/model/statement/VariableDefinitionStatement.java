/*
 * Deprecated abstract base for statements that define one variable, where the kind of variable
 * comes from the subclass. It holds two inputs: "name", a string that starts as "", and
 * "defaultValue", whose Variable is made by the subclass factory createDefaultValueVariable.
 * getVariable calls that factory again and fills the result with the statement id, the name input
 * and the default's value and by-reference flag. getGUIString renders the result. validate always
 * adds a deprecation warning unless the statement is disabled.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.errors.DeprecatedWarning;

import jakarta.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public abstract class VariableDefinitionStatement extends ExecutableObject {
    private static final long serialVersionUID = 1L;
    public static final String INPUT_NAME = "name";
    public static final String DEFAULT_VALUE = "defaultValue";

    public VariableDefinitionStatement() {
        declareNewInputVar(INPUT_NAME, VariableType.STRING, false, true, false);

        // The subclass override runs here, inside the superclass constructor, before the
        // subclass's own field initializers. It must not rely on subclass fields.
        Variable var = createDefaultValueVariable();
        var.setName(DEFAULT_VALUE);
        addInputVar(var);

        // assign the empty string as initial variable name
        setInputValue(INPUT_NAME, "", false);
    }

    /**
     * The argument goes to setName, which is the statement's name, not the "name" input. The
     * variable name stays "" until setVarName is called.
     */
    public VariableDefinitionStatement(String name) {
        this();
        setName(name);
    }

    @Override
    public void validate() {
        super.validate();
        if (getDisabled()) {
            return;
        }

        addWarning(new DeprecatedWarning("Deprecated statement"));
    }

    @XmlTransient
    public String getVarName() {
        return getInputVarValue(INPUT_NAME);
    }

    public VariableDefinitionStatement setVarName(String name) {
        setInputValue(INPUT_NAME, name, false);
        return this;
    }

    abstract public VariableType getVarType();

    abstract protected Variable createDefaultValueVariable();

    private Variable getDefaultValue() {
        return getInputVar(DEFAULT_VALUE);
    }

    /**
     * get the gui id of the realized variable.
     *
     * @return the id of this statement
     */
    public String getVariableId() {
        return getId();
    }

    public Variable getVariable() {
        // Each call builds a new Variable. Its id is this statement's id, so references to the
        // variable point at this statement.
        Variable value = this.createDefaultValueVariable();
        value.setId(getVariableId());
        value.setName(getVarName());

        value.setValue(getDefaultValue().getValue());
        value.setValueByReference(getDefaultValue().getValueByReference());

        return value;
    }

    @Override
    public String getGUIString() {
        Variable def = getVariable();
        String name = def.getName();
        if (StringUtils.isBlank(name)) {
            return getVarType().name() + " variable definition";
        }

        // Example: a by-value default of 5 shows as TYPE: n = "5". A reference that does not
        // resolve shows as TYPE: n = undefined. A blank name gives only TYPE variable definition.
        String stringValue = "undefined";
        if (!def.getValueByReference()) {
            stringValue = "\"" + def.getValue() + "\"";
        } else {
            // lookup by name may be ambiguous if nested variables share the same name
            Variable var = findVisibleVariable(def.getValue());
            if (var != null) {
                stringValue = var.getName();
            }
        }

        return getVarType().name() + ": " + name + " = " + stringValue;
    }
}
