/*
 * Saves a file-resource upload component and lets the user switch its resource type. update writes
 * the selected type and default value into the variable and copies the text fields to the
 * descriptor. selectType applies selectedTypeName to the form and rebuilds its resource list
 * before returning the component config iframe view.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.resourceComponent;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ConfigControl;

public class Control extends ConfigControl<ResourceComponentForm>
{


    /** Name of the selected resource type */
    private String selectedTypeName;

    @Override
    public boolean update()
    {
        Variable variable = componentConfigForm.getConfiguredVariable();
        updateGlobalVariableName(variable, componentConfigForm.getComponentName());
        // The type comes from the form, so an earlier selectType call decides it.
        variable.setType(this.componentConfigForm.getSelectedType());
        variable.setValue(this.componentConfigForm.getComponentDefaultValue());

        InputGUIDescriptor desc = this.componentConfigForm.getConfiguredComponent();
        desc.setName(this.componentConfigForm.getComponentName());
        desc.setDescription(this.componentConfigForm.getComponentDescription());
        desc.setDescriptionURL(this.componentConfigForm.getComponentHelpUrl());
        desc.setDefaultValue(this.componentConfigForm.getComponentDefaultValue());

        return true;
    }

    public String selectType()
    {
        if (componentConfigForm != null)
        {
            componentConfigForm.setSelectedTypeName(this.selectedTypeName);
            // Rebuilt after the type change because the list is filtered by the selected type.
            this.componentConfigForm.refreshResources(this.module.getFileResources());
            execute();
            // Returned regardless of what execute returns.
            return "moduleDesigner.gui.tab.edit.componentEditor.componentConfig.iframe";
        }
        return "error";
    }

    public String getSelectedTypeName()
    {
        return this.selectedTypeName;
    }

    public void setSelectedTypeName(final String selectedTypeName)
    {
        this.selectedTypeName = selectedTypeName;
    }
}
