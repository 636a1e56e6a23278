package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentActions;

import de.galvimex.starface.module.core.model.errors.fixes.QuickFix;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ContextMenuEntry;

/**
 * An action that was suggested by an error.
 * <p>
 * It is for example used in the component tree, inside of the context menu.
 *
 */
public class QuickFixAction extends ContextMenuEntry<Control> {
    private final QuickFix _fix;

    public QuickFixAction(QuickFix fix, String icon) {
        _fix = fix;

        // The caption is the fix's simple class name, so renaming a QuickFix class changes the
        // menu text users see.
        setCaption(_fix.getClass().getSimpleName());
        setIcon(icon);
    }

    @Override
    public void perform(Control context) throws Exception {
        // The control context is ignored; the fix acts only on what it was built with.
        _fix.performFix();
    }

    @Override
    public void updateViewState(Control context) {
        // cannot be updated!
    }
}
