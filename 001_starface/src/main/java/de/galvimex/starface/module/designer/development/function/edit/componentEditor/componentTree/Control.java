/*
 * Handles the component tree's requests. Each entry method uses the injected ComponentTreeForm and
 * ComponentEditorForm, fills _affectedElements with the components an action should work on, and
 * then either returns a context menu as JSON or runs the menu entry named by _entryId. Actions and
 * menus get this object as their context, which is why the affected list is reset before every
 * updateViewState or perform. The execute methods refresh the editor form and end with
 * validateModule on CONFIG_RESULT.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.ComponentEditorForm;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenu;
import de.galvimex.starface.module.ui.ContextMenuEntry;
import de.galvimex.starface.module.ui.IContext;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionMessage;

public class Control extends ModuleDesignerBijectionBase implements IContext {

    private static Logger log = LogManager.getLogger(Control.class);
    /**
     * The result name passed to validateModule after every executed action.
     */
    public static final String CONFIG_RESULT = "moduleDesigner.development.function.edit.componentEditor.componentConfig.iframe";
    protected ComponentEditorForm componentEditorForm;
    private ComponentTreeForm componentTreeForm;
    /**
     * The components the current request acts on; each entry method refills it, and menus read it
     * through getAffectedElements.
     */
    private final List<ComponentWrapper<ExecutableObject, Control>> _affectedElements;
    private String _componentId;
    private String _entryId;

    /**
     * The ids start as empty strings rather than null; setComponentId and setEntryId replace them.
     */
    public Control() {
        _affectedElements = new LinkedList<ComponentWrapper<ExecutableObject, Control>>();
        // Parameters
        _componentId = "";
        _entryId = "";
    }

	public String execute() {
        return "success";
    }

    /**
     * Builds a fresh menu for the cached component, lets its entries update their state against
     * this context and sends it as JSON; an id that is not cached sends no menu but still returns
     * "JSON".
     */
    public String fetchComponentActions() {
        ComponentWrapper<ExecutableObject, Control> component = componentTreeForm.getComponentFromCache(_componentId);

        // update the context menu actions
        _affectedElements.clear();
        _affectedElements.add(component);

        if (component != null) {
            componentTreeForm.buildComponentActions(component);
            component.getComponentActions().updateViewState(this);
            setJSONproperty(component.getComponentActions());
        }

        return "JSON";
    }

    /**
     * Same steps for the global menu, with the current selection as the context.
     */
    public String fetchGlobalActions() {
        // update the actions and send them
        _affectedElements.clear();
        _affectedElements.addAll(componentTreeForm.getSelectedComponents());

        componentTreeForm.getGlobalContextMenu().updateViewState(this);
        setJSONproperty(componentTreeForm.getGlobalContextMenu());

        return "JSON";
    }

    /**
     * Runs a global-menu entry on the current selection; any exception from the lookup, the action
     * or the update is logged, which skips componentEditorForm.update, and validateModule still
     * runs.
     */
    public String executeShortcutAction() {
        try {
            // fetch the requested action
            ContextMenu<Control> menu = componentTreeForm.getGlobalContextMenu();

            // update the action context
            _affectedElements.clear();
            _affectedElements.addAll(componentTreeForm.getSelectedComponents());
            // perform the action
            ContextMenuEntry<Control> action = menu.getEntry(_entryId);
            action.perform(this);

            // update the componentTree form
            componentEditorForm.update();
        } catch (Exception e) {
            log.error("Unable to perform action", e);
        }
        
        return validateModule(Control.CONFIG_RESULT);
    }

    /**
     * Runs an entry of a single component's own menu: a missing component saves an error message,
     * while a missing entry or a failing action is only logged.
     */
    public String executeComponentAction() {
        // fetch the component from the cache
        ComponentWrapper<ExecutableObject, Control> wrapper = componentTreeForm.getComponentFromCache(_componentId);

        if (wrapper != null) {
            // update the action context
            _affectedElements.clear();
            _affectedElements.add(wrapper);

            ContextMenuEntry<Control> action = wrapper.getComponentActions().getEntry(_entryId);

            // perform the action, logging any failure
            if (action != null) {
                try {
                    action.perform(this);
                } catch (Exception e) {
                    log.error("Unable to perform action", e);
                }
            } else {
                log.warn("ContextMenu action not found!");
            }
        } else {
            log.warn("Component not found!");
            // add error message to struts stack
            saveError("executeComponentAction", new ActionMessage("Component with ID:" + _componentId + " not found!",
                    false));
        }

        // update the componentTree form
        componentEditorForm.update();
        
        return validateModule(Control.CONFIG_RESULT);
    }

    /**
     * Follows the same steps as executeShortcutAction, on the same global menu and current
     * selection.
     */
    public String executeGlobalAction() {
        try {
            // fetch the requested action
            ContextMenu<Control> menu = componentTreeForm.getGlobalContextMenu();

            // update the action context
            _affectedElements.clear();
            _affectedElements.addAll(componentTreeForm.getSelectedComponents());
            // perform the action
            ContextMenuEntry<Control> action = menu.getEntry(_entryId);
            action.perform(this);

            // update the componentTree form
            componentEditorForm.update();
        } catch (Exception e) {
            log.error("Unable to perform action", e);
        }
        
        return validateModule(Control.CONFIG_RESULT);
    }

    /**
     * @param componentEditorForm the componentEditor to set
     */
    @In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.development.function.edit.componentEditor", nested=true)
    public void setComponentEditor(ComponentEditorForm componentEditorForm) {
        // Injected through @In from the conversation scope under the component editor's name.
        this.componentEditorForm = componentEditorForm;
    }

    /**
     * @param componentTreeForm the componentTree to set
     */
    @In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.development.function.edit.componentEditor.componentTree", nested = true)
    public final void setComponentList(ComponentTreeForm componentTreeForm) {
        // Injected the same way under the component tree's name; the final modifier stops
        // subclasses such as AjaxControl from overriding it.
        this.componentTreeForm = componentTreeForm;
    }

    /**
     * @return the componentTree
     */
    public ComponentTreeForm getComponentList() {
        return componentTreeForm;
    }

    /**
     * @return the componentID
     */
    public String getComponentId() {
        return _componentId;
    }

    /**
     * @param componentID the componentID to set
     */
    public void setComponentId(String componentID) {
        this._componentId = componentID;
    }

    /**
     * @return the entryId
     */
    public String getEntryId() {
        return _entryId;
    }

    /**
     * @param entryId the entryId to set
     */
    public void setEntryId(String entryId) {
        this._entryId = entryId;
    }

    public List<ComponentWrapper<ExecutableObject, Control>> getAffectedElements() {
        // Returns the live list rather than a copy, so a context user sees exactly what the
        // calling entry method set.
        return _affectedElements;
    }


}
