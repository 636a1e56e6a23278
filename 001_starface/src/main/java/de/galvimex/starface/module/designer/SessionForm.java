/*
 * Serves as the per-session clipboard for the module designer, keeping copied functions,
 * development components, GUI tabs and GUI components. The base action injects it from and
 * outjects it to the session scope, so copies survive across designer conversations of the same
 * user. Each list starts empty, and the setters replace the list reference.
 */
package de.galvimex.starface.module.designer;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.core.model.gui.InputGUITab;

import java.util.LinkedList;
import java.util.List;

public class SessionForm {
    private List<Function> _copiedFunctions = new LinkedList<Function>();
    private List<ExecutableObject> _copiedDevComponents = new LinkedList<ExecutableObject>();
    private List<InputGUITab> _copiedTabs = new LinkedList<InputGUITab>();
    private List<InputGUIObject> _copiedGuiComponents = new LinkedList<InputGUIObject>();

    public List<Function> getCopiedFunctions() {
        return _copiedFunctions;
    }

    public void setCopiedFunctions(List<Function> copiedFunction) {
        this._copiedFunctions = copiedFunction;
    }

    public List<ExecutableObject> getCopiedDevComponents() {
        return _copiedDevComponents;
    }

    public void setCopiedDevComponents(List<ExecutableObject> copiedDevComponents) {
        this._copiedDevComponents = copiedDevComponents;
    }

    public List<InputGUITab> getCopiedTabs() {
        return _copiedTabs;
    }

    public void setCopiedTabs(List<InputGUITab> copiedTab) {
        this._copiedTabs = copiedTab;
    }

    public List<InputGUIObject> getCopiedGuiComponents() {
        return _copiedGuiComponents;
    }

    public void setCopiedGuiComponents(List<InputGUIObject> copiedGuiComponents) {
        this._copiedGuiComponents = copiedGuiComponents;
    }

}
