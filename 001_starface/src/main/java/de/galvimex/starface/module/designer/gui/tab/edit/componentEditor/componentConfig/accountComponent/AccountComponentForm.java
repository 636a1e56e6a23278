/*
 * Holds the editable settings of a generic input descriptor: the constructor seeds name, default
 * value, description and help URL from the descriptor, and takes short and long help text from
 * InputGUIHelper by the descriptor's runtime class. The component must be non-null, since its
 * getters run at once; the accountComponent Control writes these fields back.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.accountComponent;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ComponentConfigForm;
import de.galvimex.starface.module.ui.InputGUIHelper;

public class AccountComponentForm<I extends InputGUIDescriptor> extends ComponentConfigForm<I>{

    public AccountComponentForm(I component, Variable variable, String tileName) {
        super(component, variable, tileName);
        this.setComponentName(component.getName());
        this.setComponentDefaultValue(component.getDefaultValue());
        this.setComponentDescription(component.getDescription());
        this.setComponentHelpUrl(component.getDescriptionURL());
        this.setShortDescription(InputGUIHelper.getDescription(component.getClass()));
        this.setLongDescription(InputGUIHelper.getHelptext(component.getClass()));
    }
}
