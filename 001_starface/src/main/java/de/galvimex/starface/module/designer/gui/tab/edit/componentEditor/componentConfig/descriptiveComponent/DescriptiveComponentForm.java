/*
 * Holds the editable settings of a descriptor with no value of its own: the constructor copies
 * only name and description, plus short and long help text that InputGUIHelper looks up by the
 * component's runtime class. Default value and help URL stay unset.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.descriptiveComponent;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ComponentConfigForm;
import de.galvimex.starface.module.ui.InputGUIHelper;

public class DescriptiveComponentForm extends ComponentConfigForm<InputGUIDescriptor>{

    public DescriptiveComponentForm(InputGUIDescriptor component, Variable variable, String tileName) {
        super(component, variable, tileName);
        this.setComponentName(component.getName());
        this.setComponentDescription(component.getDescription());
        this.setShortDescription(InputGUIHelper.getDescription(component.getClass()));
        this.setLongDescription(InputGUIHelper.getHelptext(component.getClass()));
    }
}
