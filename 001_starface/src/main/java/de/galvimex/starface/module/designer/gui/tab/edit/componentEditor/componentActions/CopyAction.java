/*
 * Copies the selected components of the current tab into the session clipboard, from where the
 * paste actions insert them. It is enabled whenever anything is selected.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenuEntry;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class CopyAction extends ContextMenuEntry<Control> {
    public CopyAction(String caption, String icon) {
        setCaption(caption);
        setIcon(icon);
    }

    @Override
    public void perform(Control context) throws Exception {
        // Ids are gathered into a set, so duplicates collapse; the tab's copyChildren picks its
        // children by these ids.
        Set<String> selectedIds = context.getAffectedElements().stream().map(ComponentWrapper::getId).collect(Collectors.toSet());
        InputGUITab tab = (InputGUITab) context.getComponentList().getCurrentTab().getWrappedElement();
        List<InputGUIObject> copy = tab.copyChildren(selectedIds);
        // Replaces whatever the clipboard held before.
        context.getSessionForm().setCopiedGuiComponents(copy);
    }

    @Override
    public void updateViewState(Control context) {
        setDisabled(context.getAffectedElements().isEmpty());
    }
}
