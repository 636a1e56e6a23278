/*
 * Writes an edited CheckboxComponentForm back into the model: update renames the global variable
 * after the form's component name, then copies name, description, help URL and default value onto
 * the descriptor and always returns true.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.checkboxComponent;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ConfigControl;

public class Control extends ConfigControl<CheckboxComponentForm> {

    @Override
    public boolean update() {
        Variable variable = componentConfigForm.getConfiguredVariable();
        this.updateGlobalVariableName(variable, componentConfigForm.getComponentName());
        // The variable's value is set to the form's default value, so the variable and the
        // descriptor default stay equal after each update.
        variable.setValue(componentConfigForm.getComponentDefaultValue());

        InputGUIDescriptor desc = componentConfigForm.getConfiguredComponent();
        desc.setName(componentConfigForm.getComponentName());
        desc.setDescription(componentConfigForm.getComponentDescription());
        desc.setDescriptionURL(componentConfigForm.getComponentHelpUrl());
        desc.setDefaultValue(componentConfigForm.getComponentDefaultValue());

        return true;
    }
}
