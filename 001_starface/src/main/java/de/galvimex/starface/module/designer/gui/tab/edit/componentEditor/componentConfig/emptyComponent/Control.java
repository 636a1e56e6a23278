/*
 * Control for the empty configuration form: update changes nothing and always reports success.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.emptyComponent;

import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ConfigControl;

public class Control extends ConfigControl<EmptyComponentForm>{

    @Override
    public boolean update(){
        return true;
    }
}
