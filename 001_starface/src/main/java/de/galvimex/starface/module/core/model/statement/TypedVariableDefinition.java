/*
 * Defines a typed variable in the statement tree, written to XML as the element "typedVarDef". The
 * type, variable name and default value are kept as plain fields, and the type and name are XML
 * attributes. createVariable turns these fields into a Variable and gives it this statement's id.
 * When a type has no initial by-value value, both setType and getDefaultValue clear the default.
 * validate warns when the name is blank or matches a visible variable.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.dataType.SimpleType;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "typedVarDef")
public class TypedVariableDefinition extends ExecutableObject {

    private static final long serialVersionUID = 1L;
    private VariableType type = VariableType.STRING;
    private String defaultValue;
    private String variableName;

    public TypedVariableDefinition() {
        setName("variable definition");
        setVariableName("variable");
        setDescription("Creates a typed variable");
    }

    public Variable createVariable() {
        Variable ret = new Variable();
        ret.setId(getId());

        ret.setType(type);
        ret.setName(getVariableName());
        // The type's initial value is set first, but the last value passed is defaultValue on the
        // line below, even when that is null.
        ret.setValue(type.getValueByValueInitValue());

        ret.setValueByValueAllowed(type.getValueByValueAllowed());
        // The type's possible values are appended to the new variable's own list, so a fresh
        // Variable must return a non-null list here.
        if (type.getPossibleValues() != null) {
            ret.getPossibleValues().addAll(type.getPossibleValues());
        }

        ret.setValueByReference(false);
        ret.setValue(defaultValue);

        return ret;
    }

    @XmlAttribute
    public VariableType getType() {
        return type;
    }

    /**
     * A null type throws on the next line. This setter clears the default to null, while
     * getDefaultValue clears it to "" for the same kind of type.
     */
    public void setType(VariableType type) {
        this.type = type;
        // types without an initial value cannot hold a default value
        if (type.getValueByValueInitValue() == null) {
            defaultValue = null;
        }
    }

    @Override
    public String getGUIString() {
        return type.getName() + " " + getVariableName() + (StringUtils.isNotBlank(getDefaultValue()) ? " = '" + getDefaultValue() + "'" : "");
    }

    public String getDefaultValue() {
        // if the type changes make sure to always return the correct value
        if (type != null && type.getValueByValueInitValue() == null) {
            defaultValue = "";
        }
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @XmlAttribute
    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    /**
     * Builds a new list of every enum constant except UNDEFINED, in declaration order.
     */
    public List<VariableType> getPossibleTypes() {
        ArrayList<VariableType> ret = new ArrayList<>();
        for (VariableType alltypes : VariableType.values()) {
            if (alltypes != VariableType.UNDEFINED) {
                ret.add(alltypes);
            }
        }
        return ret;
    }

    /**
     * values can only be assigned directly for simple types
     *
     * @return true if not a complex type is selected and thus the var can hold its value
     */
    public boolean isValueByValueAllowed() {
        return type.getDataType() instanceof SimpleType;
    }

    @Override
    public void validate() {
        super.validate();

        if (getDisabled()) {
            return;
        }

        if (StringUtils.isBlank(getVariableName())) {
            addWarning("Empty variable name");
        }

        // check if this variable hides other variables
        for (Variable var : getAllVisibleVariables()) {
            if (StringUtils.equals(getVariableName(), var.getName())) {
                addWarning("Variable '" + getVariableName() + "' is hiding another variable with the same name");
                break;
            }
        }
    }
}
