/*
 * Adapts a TypedVariableDefinition to the getters and setters of a form, and each property reads
 * or writes the wrapped definition directly, so an edit changes the definition as soon as its
 * setter runs. getTilesDefName names the view that shows the form.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.variableDefinitionEditor;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.statement.TypedVariableDefinition;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.ComponentConfigForm;

import java.util.List;

public class VariableDefinitionForm extends ComponentConfigForm {

    /**
     * The same object is handed to the super constructor, so this form and its base class work on
     * one definition.
     */
    private TypedVariableDefinition definition;

    public VariableDefinitionForm(TypedVariableDefinition definition) {
        super(definition);
        this.definition = definition;
    }

    @Override
	public String getTilesDefName() {
        return "moduleDesigner.development.function.edit.componentEditor.componentConfig.variableDefinitionEditor";
    }

    public String getVarName() {
        return definition.getVariableName();
    }

    public void setVarName(String name) {
        definition.setVariableName(name);
    }

    public String getType() {
        return definition.getType().getName();
    }

    /**
     * The string is resolved through VariableType.valueOf, while getType returns getName(), so
     * both must spell a type the same way for a value to round-trip.
     */
    public void setType(String type) {
        definition.setType(VariableType.valueOf(type));
    }

    public List<VariableType> getPossibleTypes() {
        return definition.getPossibleTypes();
    }

    public String getValue() {
        return definition.getDefaultValue();
    }

    public void setValue(String value) {
        definition.setDefaultValue(value);
    }

    public List<String> getPossibleValues() {
        // A new variable is created from the definition on every call, and only its list of
        // possible values is returned.
        return definition.createVariable().getPossibleValues();
    }

    public boolean isValueEnabled() {
        return definition.isValueByValueAllowed();
    }


}
