/*
 * Request action for the component library panel. The conversation-scoped `ComponentLibraryForm`
 * is injected through the `@In` setter, and the request parameter `selectedDomain` is bound
 * through its setter. `selectDomain` turns the parameter into an `InputGUIType` and passes it to
 * the form. `execute` does no work and only returns its result name.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentLibrary;

import de.galvimex.starface.module.core.model.gui.InputGUIType;
import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

import org.apache.commons.lang3.Validate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Control extends ModuleDesignerBijectionBase {
    private static Logger log = LogManager.getLogger(Control.class);

    /**
     * Package-private and set only by injection. It is null if no form is bound in the
     * conversation under the name below.
     */
    ComponentLibraryForm componentLibrary;

    //private request parameter
    private String selectedDomain;

    public String execute() {

        return "success";
    }

    public String selectDomain() {
        // Fails fast with a clear message if no form was bound in the conversation.
        Validate.notNull(componentLibrary, "componentLibrary=null");
        log.debug("Selecting domain " + selectedDomain);
        // `Enum.valueOf` is case-sensitive. It throws `IllegalArgumentException` for a name that
        // is not a constant and `NullPointerException` when the parameter is missing.
        InputGUIType type = InputGUIType.valueOf(selectedDomain);
        componentLibrary.selectDomain(type);
        // Returns the designer GUI result rather than `success`, after the domain has been
        // applied.
        return "moduleDesigner.gui";
    }

    @In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.gui.tab.edit.componentLibrary", nested = true)
    public void setComponentLibrary(ComponentLibraryForm componentLibrary) {
        this.componentLibrary = componentLibrary;
    }

    public void setSelectedDomain(String selectedDomain){
        this.selectedDomain = selectedDomain;
    }
}
