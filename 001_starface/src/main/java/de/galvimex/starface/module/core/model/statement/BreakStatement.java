/*
 * Loop-exit statement that renders as break. When enabled, it reports a syntax error unless some
 * enclosing container is a while loop or a foreach over a list or map.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.errors.SyntaxError;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "break")
public final class BreakStatement extends ExecutableObject {

    private static final long serialVersionUID = 1L;


    public BreakStatement() {
        this.setName("break");
        this.setDescription("Terminates the innermost 'while' or 'foreach' statement");
    }


    @Override
    public void validate() {
        super.validate();

        if (this.getDisabled()) {
            return;
        }
        // Walks every ancestor, not only the direct parent, so a break inside an if within a loop
        // is accepted. Reaching a null parent without meeting a loop leads to the error below.
        ExecutableContainer parent = this.getParent();
        while (parent != null) {
            if ((parent instanceof ForEachElementInListStatement) || (parent instanceof ForEachElementInMapStatement) ||
                    (parent instanceof WhileLoopStatement)) {
                return;
            }
            parent = parent.getParent();
        }
        this.addError(new SyntaxError("Misplaced 'break' statement"));
    }


    @Override
    public String getGUIString() {
        return "break";
    }

}
