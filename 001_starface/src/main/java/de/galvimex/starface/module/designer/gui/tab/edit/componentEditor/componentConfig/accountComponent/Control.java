/*
 * Writes an edited AccountComponentForm back into the model when update runs: the global variable
 * is renamed after the form's component name, then name, description, help URL and default value
 * are copied onto the descriptor. The variable's value is left untouched, and update always
 * reports success.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.accountComponent;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ConfigControl;

public class Control extends ConfigControl<AccountComponentForm<InputGUIDescriptor>>{

    @Override
    public boolean update(){
        Variable variable = componentConfigForm.getConfiguredVariable();
        this.updateGlobalVariableName(variable, componentConfigForm.getComponentName());

        InputGUIDescriptor desc = componentConfigForm.getConfiguredComponent();
        desc.setName(componentConfigForm.getComponentName());
        desc.setDescription(componentConfigForm.getComponentDescription());
        desc.setDescriptionURL(componentConfigForm.getComponentHelpUrl());
        desc.setDefaultValue(componentConfigForm.getComponentDefaultValue());

        return true;
    }
}
