/*
 * Placeholder config form with no component and no variable, both passed as null, under the tile
 * name "emptyConfig".
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.emptyComponent;

import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ComponentConfigForm;

public class EmptyComponentForm extends ComponentConfigForm<InputGUIObject>{

    public EmptyComponentForm() {
        super(null, null, "emptyConfig");
    }

}
