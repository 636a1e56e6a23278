/*
 * Copies the values edited in a SingleValueComponentForm back into the model when update is
 * called. The global variable name follows the component name, and the form's default value
 * becomes the variable's value. Name, description, help URL and default value are then written
 * into the configured InputGUIDescriptor, and update returns true.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.singleValueComponent;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ConfigControl;

/**
 * Die Controller Komponente für die JSP von {@linkplain SingleValueComponentForm}
 * 
 */
public class Control extends ConfigControl<SingleValueComponentForm<InputGUIDescriptor>>
{

    public Control()
    {
    }


    @Override
    public boolean update()
    {
        /* Lokale Variable referenzieren. */
        Variable variable = componentConfigForm.getConfiguredVariable();
        updateGlobalVariableName(variable, componentConfigForm.getComponentName());
        
        // The variable's value and the descriptor's default come from the same form field, so both
        // hold the same default after each update.
        variable.setValue(componentConfigForm.getComponentDefaultValue());

        // ergänzen
        InputGUIDescriptor desc = componentConfigForm.getConfiguredComponent();
        desc.setName(componentConfigForm.getComponentName());
        desc.setDescription(componentConfigForm.getComponentDescription());
        desc.setDescriptionURL(componentConfigForm.getComponentHelpUrl());
        desc.setDefaultValue(componentConfigForm.getComponentDefaultValue());
        return true;
    }

}
