/*
 * Saves a selection component (text or number choice) and edits its list of choices. update takes
 * the selected choice as the variable's value and writes the choices, selection and text fields
 * into the descriptor. addChoice and removeChoice change the form's choice list before re-running
 * execute. choiceIndex is set from the request before removeChoice runs.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.selectionComponent;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.core.model.gui.number.NumberChoice;
import de.galvimex.starface.module.core.model.gui.text.TextChoice;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ConfigControl;

public class Control extends ConfigControl<SelectionComponentForm<InputGUIDescriptor>>
{

    /**
     * Position of the choice to delete; removeChoice clamps it into range.
     */
    private int choiceIndex;

    @Override
    public boolean update()
    {
        Variable variable = componentConfigForm.getConfiguredVariable();

        updateGlobalVariableName(variable, componentConfigForm.getComponentName());

        int index = this.componentConfigForm.getSelectedIndex();
        // An out-of-range selection falls back to the first choice: index 4 with three choices
        // becomes 0.
        if (index < 0 || index >= this.componentConfigForm.getVariableChoices().size())
        {
            index = 0;
        }

        // With no choices the variable keeps its previous value, though the descriptor still gets
        // selection 0.
        if (!this.componentConfigForm.getVariableChoices().isEmpty())
        {
            String value = this.componentConfigForm.getVariableChoices().get(index);
            variable.setValue(value);
        }

        // The two type checks are independent; for a descriptor of neither kind, only the variable
        // is updated.
        if (this.componentConfigForm.getConfiguredComponent() instanceof TextChoice)
        {
            TextChoice desc = (TextChoice) componentConfigForm.getConfiguredComponent();
            desc.setName(this.componentConfigForm.getComponentName());
            desc.setDescription(this.componentConfigForm.getComponentDescription());
            desc.setDescriptionURL(this.componentConfigForm.getComponentHelpUrl());
            desc.setDefaultSelection(index);
            // The default value is the chosen choice string, not the form's default value field.
            desc.setDefaultValue(variable.getValue());
            desc.setChoices(this.componentConfigForm.getVariableChoices());
        }

        if (this.componentConfigForm.getConfiguredComponent() instanceof NumberChoice)
        {
            NumberChoice desc = (NumberChoice) componentConfigForm.getConfiguredComponent();
            desc.setName(this.componentConfigForm.getComponentName());
            desc.setDescription(this.componentConfigForm.getComponentDescription());
            desc.setDescriptionURL(this.componentConfigForm.getComponentHelpUrl());
            desc.setDefaultSelection(index);
            desc.setDefaultValue(variable.getValue());
            desc.setChoices(this.componentConfigForm.getVariableChoices());
        }

        return true;
    }

    public String addChoice()
    {
        if (componentConfigForm == null)
        {
            log.error("Submit without a component form!");
            return "error";
        }
        // New choices start empty and are appended at the end.
        this.componentConfigForm.getVariableChoices().add("");
        return execute();
    }

    public String removeChoice()
    {
        if (componentConfigForm == null)
        {
            log.error("Submit without a component form!");
            return "error";
        }
        // Clamping: index 7 with two choices becomes 1 and a negative index becomes 0. An empty
        // list yields 0, and then the removal is skipped.
        this.choiceIndex = Math.min(this.choiceIndex, this.componentConfigForm.getVariableChoices().size() - 1);
        this.choiceIndex = Math.max(this.choiceIndex, 0);
        if (!this.componentConfigForm.getVariableChoices().isEmpty())
        {
            this.componentConfigForm.getVariableChoices().remove(this.choiceIndex);
        }
        return execute();
    }

    public int getChoiceIndex()
    {
        return this.choiceIndex;
    }

    public void setChoiceIndex(final int choiceIndex)
    {
        this.choiceIndex = choiceIndex;
    }

}
