/*
 * Container for the alternative branch of an if. When enabled, it requires that the nearest
 * enabled preceding element be an IfStatement or IfNotStatement, and it renders as else.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.errors.SyntaxError;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "else")
public final class ElseStatement extends ExecutableContainer {

    private static final long serialVersionUID = 1L;


    public ElseStatement() {
        this.setName("else");
        this.setDescription("The else-statement provides an alternative path of execution for if-statements");
    }


    @Override
    public void validate() {
        super.validate();

        if (this.getDisabled()) {
            return;
        }
        // skip disabled elements; the nearest enabled one must be an if-statement
        ExecutableObject eo = this.getPreviousElement();
        // Skips disabled elements, which include every CommentStatement, so a comment between if
        // and else does not break the pairing. Subclasses such as EvaluableIfStatement also pass
        // the instanceof check.
        while ((eo != null) && eo.getDisabled()) {
            eo = eo.getPreviousElement();
        }
        if ((eo == null) || !((eo instanceof IfStatement) || (eo instanceof IfNotStatement))) {
            this.addError(new SyntaxError("'else' without 'if' statement "));
        }
    }


    @Override
    public String getGUIString() {
        return "else";
    }


    @Override
    public void setDescription(final String description) {
        super.setDescription(description);
    }
}
