/*
 * Loop-skip statement that renders as continue. When enabled, it reports a syntax error unless
 * some ancestor is a while loop or a foreach over a list or map.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.errors.SyntaxError;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "continue")
public class ContinueStatement extends ExecutableObject {

    private static final long serialVersionUID = 1L;


    public ContinueStatement() {
        this.setName("continue");
        this.setDescription("Skips the current iteration of innermost 'while' or 'foreach' loop");
    }


    @Override
    public String getGUIString() {
        return "continue";
    }


    @Override
    public void validate() {
        super.validate();

        if (this.getDisabled()) {
            return;
        }
        // Any depth counts: a continue inside an if nested in a foreach passes because the walk
        // reaches the foreach. A top-level continue runs out of parents and gets the error.
        ExecutableContainer parent = this.getParent();
        while (parent != null) {
            if ((parent instanceof ForEachElementInListStatement) || (parent instanceof ForEachElementInMapStatement) ||
                    (parent instanceof WhileLoopStatement)) {
                return;
            }
            parent = parent.getParent();
        }
        this.addError(new SyntaxError("Misplaced 'continue' statement"));
    }
}
