/*
 * Form for a comment statement. Its comment getter and setter read and write the statement itself,
 * so a new comment changes the model object directly.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.commentEditor;

import de.galvimex.starface.module.core.model.statement.CommentStatement;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.ComponentConfigForm;

public class CommentForm extends ComponentConfigForm {

    /**
     * The same object is handed to super; keeping it typed here lets the comment accessors work
     * without a cast.
     */
    private CommentStatement commentStatement;

    public CommentForm(CommentStatement stat) {
        super(stat);
        commentStatement = stat;
    }

    public String getComment() {
        return commentStatement.getComment();
    }

    public void setComment(String comment) {
        commentStatement.setComment(comment);
    }

    @Override
    public String getTilesDefName() {
        return "moduleDesigner.development.function.edit.componentEditor.componentConfig.commentEditor";
    }
}
