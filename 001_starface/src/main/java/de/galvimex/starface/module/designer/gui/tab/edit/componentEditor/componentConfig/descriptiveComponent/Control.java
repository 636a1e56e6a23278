/*
 * Writes an edited DescriptiveComponentForm back: update copies only name and description onto the
 * descriptor, touches no variable, help URL or default value, and always returns true.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.descriptiveComponent;

import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ConfigControl;

public class Control extends ConfigControl<DescriptiveComponentForm>{

    @Override
    public boolean update() {
        InputGUIDescriptor desc = componentConfigForm.getConfiguredComponent();
        desc.setName(componentConfigForm.getComponentName());
        desc.setDescription(componentConfigForm.getComponentDescription());

        return true;
    }
}
