/*
 * Context menu entry that pastes the session's copied tabs into the module being designed. Each
 * copied tab is copied again, and every descriptor on it that yields a variable has that variable
 * renamed after the element and added to the module's input variables. The copy is then added as a
 * new tab. The entry is disabled while the clipboard is empty.
 */
package de.galvimex.starface.module.designer.gui.tabActions;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.designer.gui.Control;
import de.galvimex.starface.module.ui.ContextMenuEntry;

public class PasteTabAction extends ContextMenuEntry<Control> {

    public PasteTabAction() {
        setCaption("Paste");
        setIcon("paste");
    }

    @Override
    public void perform(Control context) throws Exception {
        for(InputGUITab tab : context.getSessionForm().getCopiedTabs()){
            // Copies again on each paste, so pasting the same clipboard twice gives two
            // independent tabs.
            InputGUITab clone = tab.copy();
            // Only the direct children of the tab are visited; nested objects are not walked here.
            for(InputGUIObject child :  clone.getChildren()){
                if(child instanceof InputGUIDescriptor){
                    // Descriptors that create no variable (null) are skipped.
                    Variable var = ((InputGUIDescriptor)child).createVariable();
                    if(var != null){
                        // The variable is named before it is added, using the element's name as
                        // the base.
                        context.updateGlobalVariableName(var, child.getName());
                        context.getModuleDesigner().getModule().addInputVar(var);
                    }
                }
            }
            // The tab is added only after all of its variables have been registered with the
            // module.
            context.addNewTab(clone);
        }
    }

    @Override
    public void updateViewState(Control context) {
        setDisabled(context.getSessionForm().getCopiedTabs().isEmpty());
    }
}
