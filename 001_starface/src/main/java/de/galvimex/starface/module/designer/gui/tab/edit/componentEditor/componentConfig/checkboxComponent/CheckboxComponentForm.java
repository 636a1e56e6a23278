/*
 * Holds the editable settings of a Checkbox descriptor: the constructor copies its name, default
 * value, description and help URL into the form fields and looks up short and long help text from
 * InputGUIHelper by the component's runtime class. The checkboxComponent Control reads these
 * fields back in update.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.checkboxComponent;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.bool.Checkbox;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ComponentConfigForm;
import de.galvimex.starface.module.ui.InputGUIHelper;

public class CheckboxComponentForm extends ComponentConfigForm<Checkbox> {

    public CheckboxComponentForm(Checkbox component, Variable variable, String tileName) {
        super(component, variable, tileName);
        this.setComponentName(component.getName());
        this.setComponentDefaultValue(component.getDefaultValue());
        this.setComponentDescription(component.getDescription());
        this.setComponentHelpUrl(component.getDescriptionURL());
        this.setShortDescription(InputGUIHelper.getDescription(component.getClass()));
        this.setLongDescription(InputGUIHelper.getHelptext(component.getClass()));
    }
}
