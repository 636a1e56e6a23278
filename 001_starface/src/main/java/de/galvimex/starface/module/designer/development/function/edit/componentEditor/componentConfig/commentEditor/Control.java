/*
 * Action for the comment iframe; update has nothing to apply, and its true result makes execute
 * run module validation.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.commentEditor;

import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.ConfigControl;

/**
 * Implements the iframe to edit comments
 */
public class Control extends ConfigControl<CommentForm> {

    @Override
    public boolean update() {
        return true;
    }
}
