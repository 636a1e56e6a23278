/*
 * Holds the editable state of a selection component: the choice strings, the selected index, and
 * the common name, default value, description and help URL fields, all copied from the descriptor
 * in the constructor. Only TextChoice and NumberChoice descriptors supply choices and a default
 * selection. For any other descriptor the choice list stays empty and the index stays 0.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.selectionComponent;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.core.model.gui.number.NumberChoice;
import de.galvimex.starface.module.core.model.gui.text.TextChoice;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ComponentConfigForm;
import de.galvimex.starface.module.ui.InputGUIHelper;

import java.util.ArrayList;
import java.util.List;

public class SelectionComponentForm<I extends InputGUIDescriptor> extends ComponentConfigForm<I>
{

    private List<String> variableChoices = new ArrayList<>();

    /**
     * Not range-checked here; the selection control resets an out-of-range value to 0 when saving.
     */
    private int selectedIndex;

    public SelectionComponentForm(I component, Variable variable, String tileName)
    {
        super(component, variable, tileName);

        setComponentName(component.getName());
        setComponentDefaultValue(component.getDefaultValue());
        setComponentDescription(component.getDescription());
        setComponentHelpUrl(component.getDescriptionURL());

        if (component instanceof TextChoice)
        {
            setSelectedIndex(((TextChoice) component).getDefaultSelection());
            // The descriptor's choice list is stored as returned, without copying it here.
            setVariableChoices(((TextChoice) component).getChoices());
        }
        if (component instanceof NumberChoice)
        {
            setSelectedIndex(((NumberChoice) component).getDefaultSelection());
            setVariableChoices(((NumberChoice) component).getChoices());
        }
        setShortDescription(InputGUIHelper.getDescription(component.getClass()));
        setLongDescription(InputGUIHelper.getHelptext(component.getClass()));
    }

    public List<String> getVariableChoices()
    {
        return variableChoices;
    }

    public void setVariableChoices(List<String> variableChoices)
    {
        this.variableChoices = variableChoices;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
    }
}
