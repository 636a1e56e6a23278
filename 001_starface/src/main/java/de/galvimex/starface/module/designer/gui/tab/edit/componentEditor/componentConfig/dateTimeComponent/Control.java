/*
 * Writes an edited DateTimeComponentForm back into the model: update renames the global variable,
 * then stores the picked date as milliseconds since the epoch in decimal text, both as the
 * variable's value and as the descriptor's default, alongside name, description and help URL.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.dateTimeComponent;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ConfigControl;

public class Control extends ConfigControl<DateTimeComponentForm>{

    @Override
    public boolean update(){
        Variable variable = componentConfigForm.getConfiguredVariable();
        this.updateGlobalVariableName(variable, componentConfigForm.getComponentName());
        // Date.getTime gives milliseconds since the epoch, so one second past it becomes "1000",
        // the same format the form's constructor parses back.
        variable.setValue(Long.toString(componentConfigForm.getInputForm().getDate().getTime()));

        InputGUIDescriptor desc = componentConfigForm.getConfiguredComponent();
        desc.setName(componentConfigForm.getComponentName());
        desc.setDescription(componentConfigForm.getComponentDescription());
        desc.setDescriptionURL(componentConfigForm.getComponentHelpUrl());
        desc.setDefaultValue(Long.toString(componentConfigForm.getInputForm().getDate().getTime()));

        return true;
    }
}
