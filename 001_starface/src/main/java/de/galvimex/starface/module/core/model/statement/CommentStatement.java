/*
 * Holds free text shown as // followed by the text, defaulting to comment here.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableObject;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "commentStatement")
public class CommentStatement extends ExecutableObject {

    private static final long serialVersionUID = 1L;

    private String comment = "comment here";


    public CommentStatement() {
        this.setName("comment");
        this.setDescription("Creates a comment for documentation within the program code");
    }


    public String getComment() {
        return this.comment;
    }


    public void setComment(String comment) {
        this.comment = comment;
    }


    @Override
    public String getGUIString() {
        return "//" + this.getComment();
    }


    /**
     * Always reports itself disabled, so code that skips disabled elements, such as the else
     * statement's search for its if, passes over comments.
     */
    @Override
    public boolean getDisabled() {
        return true;
    }
}
