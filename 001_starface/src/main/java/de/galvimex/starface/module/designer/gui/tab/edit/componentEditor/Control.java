/*
 * Struts action that serves the component editor of the module designer. Each action method works
 * on the conversation-scoped ComponentEditorForm, using the id properties set from the request.
 * Add and remove keep the module's input variables in step with the descriptors placed in or taken
 * out of the tree. Most actions finish through componentConfig, which renders the current tab's
 * direct children as HTML entries in a JSON property, and changes to the structure are also passed
 * through validateModule.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor;

import de.galvimex.starface.gui.component.ModuleComponent;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.core.model.gui.InputGUIType;
import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.starface.module.designer.gui.tab.edit.EditForm;
import de.galvimex.starface.module.designer.gui.tab.edit.componentLibrary.ComponentLibraryWrapper;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.ServletActionContext;

public class Control extends ModuleDesignerBijectionBase {
    private static Logger log = LogManager.getLogger(Control.class);

    ComponentEditorForm componentEditorForm;
    EditForm editForm;

    /**
     * Id the actions work on: a descriptor class name in addComponent, a tree component id in
     * remove, move and the select actions, and a component library id in displayComponentInfo.
     */
    private String componentId;
    /**
     * Target parent and preceding sibling ids, used only by addComponent and moveComponent to
     * place the component.
     */
    private String parentComponentId;
    private String previousComponentId;
    /**
     * Defaults to true, so a newly added component becomes the selection unless the request turns
     * this off.
     */
    private boolean selectComponent = true;
    /**
     * Handed unchanged to ComponentEditorForm.addComponent, which decides what it means.
     */
    private boolean pushComponent;

    /**
     * Default action; it only dispatches to the config content view and does not touch the form.
     */
    public String execute() {
        return dispatch("moduleDesigner.gui.configContent");
    }

    /**
     * Shared ending for most actions: it stores the JSON for the current tab and returns the
     * iframe view, so the client redraws after any change or after a refused one.
     */
    public String componentConfig() {
        setJSONproperty(prepareJSON(componentEditorForm));
        return "moduleDesigner.gui.tab.edit.componentEditor.componentConfig.iframe";
    }

    /**
     * Builds a descriptor from the class name in componentId, registers its variable, inserts it
     * into the tree, then optionally selects it.
     */
    public String addComponent() {
        InputGUIDescriptor newDescriptor;
        try {
            // only descriptor types may be instantiated from the requested class name
            Class<? extends InputGUIDescriptor> clazz = Class.forName(componentId).asSubclass(InputGUIDescriptor.class);
            // Needs a public no-argument constructor; a missing class, a type that is not a
            // descriptor or a failing constructor all reach the catch, which logs and redraws
            // without any change.
            Object c = clazz.getDeclaredConstructor().newInstance();
            newDescriptor = (InputGUIDescriptor) c;
        } catch (Exception e) {
            log.warn("Unknown id: " + componentId);
            return componentConfig();
        }

        // The default name is the name of the descriptor's InputGUIType constant; the fallback
        // would be "Control" followed by the current time in milliseconds.
        String descName = InputGUIType.getType(newDescriptor.getClass()).name();
        if (descName == null) {
            descName = getClass().getSimpleName() + System.currentTimeMillis();
        }
        newDescriptor.setName(descName);
        // createVariable may return null for descriptors that hold no value. The variable is added
        // to the module before insertion, so the rollback below must remove it if the form refuses
        // the placement.
        Variable global = newDescriptor.createVariable();
        if (global != null) {
            updateGlobalVariableName(global, newDescriptor.getName());
            module.addInputVar(global);
        }

        if (!componentEditorForm.addComponent(parentComponentId, previousComponentId, pushComponent, newDescriptor)) {
            if (global != null) {
                module.removeInputVar(global);
            }
            return componentConfig();
        }
        // update runs only after a successful change; refused requests skip it along with
        // validation.
        componentEditorForm.update();
        if (selectComponent) {
            componentEditorForm.selectComponent(newDescriptor.getId());
        }

        return validateModule(componentConfig());
    }

    /**
     * Removes the descriptor's input variable, looked up by the descriptor's variable id, before
     * the wrapper leaves the tree, because the wrapper cannot be found by id once it has been
     * removed.
     */
    public String removeComponent() {
        ComponentWrapper<InputGUIObject, de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentTree.Control> wrapper = componentEditorForm.findComponent(componentId);
        if (wrapper != null && wrapper.getWrappedElement() instanceof InputGUIDescriptor) {
            String id = ((InputGUIDescriptor) wrapper.getWrappedElement()).getVariableId();
            Variable var = module.getInputVar(id);
            if (var != null) {
                module.removeInputVar(var);
            }
        }
        if (!componentEditorForm.removeComponent(componentId, true)) {
            // Unlike the other failure paths, this returns the config content view instead of the
            // iframe view and sets no JSON.
            return "moduleDesigner.gui.configContent";
        }
        componentEditorForm.update();

        return validateModule(componentConfig());
    }

    /**
     * Relocates componentId under parentComponentId after previousComponentId; a refused move
     * redraws without update or validation.
     */
    public String moveComponent() {
        if (!componentEditorForm.moveComponent(parentComponentId, previousComponentId, componentId)) {
            return componentConfig();
        }
        componentEditorForm.update();

        return validateModule(componentConfig());
    }

    /**
     * Plain, toggle and range selection are all delegated to the form and change no module data,
     * so none of them validates.
     */
    public String selectComponent() {
        componentEditorForm.selectComponent(componentId);
        return componentConfig();
    }

    public String multiSelectComponent() {
        componentEditorForm.multiSelectComponent(componentId);
        return componentConfig();
    }

    public String rangeSelectComponent() {
        componentEditorForm.rangeSelectComponent(componentId);
        return componentConfig();
    }

    @In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.gui.tab.edit.componentEditor", nested = true)
    public void setComponentEditor(ComponentEditorForm componentEditorForm) {
        this.componentEditorForm = componentEditorForm;
    }

    @In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.gui.tab.edit", nested = true)
    public void setEditForm(EditForm editForm) {
        this.editForm = editForm;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getParentComponentId() {
        return parentComponentId;
    }

    public void setParentComponentId(String parentComponentId) {
        this.parentComponentId = parentComponentId;
    }

    public String getPreviousComponentId() {
        return previousComponentId;
    }

    public void setPreviousComponentId(String previousComponentId) {
        this.previousComponentId = previousComponentId;
    }

    public boolean isSelectComponent() {
        return selectComponent;
    }

    public void setSelectComponent(boolean selectComponent) {
        this.selectComponent = selectComponent;
    }

    public boolean isPushComponent() {
        return pushComponent;
    }

    public void setPushComponent(boolean pushComponent) {
        this.pushComponent = pushComponent;
    }

    /**
     * Only the current tab's direct children are listed, not deeper descendants. With no current
     * tab the entries array is empty, but the action errors and messages are still sent.
     */
    public JSONObject prepareJSON(ComponentEditorForm form) {
        JSONObject json = new JSONObject();
        ComponentWrapper<?, ?> currentTab = form.getComponentTree().getCurrentTab();
        JSONArray list = new JSONArray();
        if (currentTab != null) {
            HttpServletRequest request = ServletActionContext.getRequest();
            for (ComponentWrapper<?, ?> wrapper : currentTab.getChildren()) {
                ModuleComponent component = new ModuleComponent();
                component.setRequest(request);
                component.setId(wrapper.getId());
                component.setType(wrapper.getWrappedElement().getHintName());
                // The selection flag is sent as the string "true" or "false".
                component.setSelected(String.valueOf(wrapper.isSelected()));
                component.setCaption(wrapper.getName());
                component.setDisabled(wrapper.isDisabled());
                list.add(component.getHTML());
            }
        }
        json.put("entries", list);
        json.put("actionErrors", getActionErrors());
        json.put("actionMessages", getActionMessages());
        return json;
    }

    /**
     * Returns the library entry's info text for componentId. When the id is unknown, no JSON
     * property is set but the result is still "JSON".
     */
    public String displayComponentInfo() {
        ComponentLibraryWrapper componentLibraryWrapper = editForm.getComponentLibrary().getComponentLibraryWrapper(componentId);
        if (componentLibraryWrapper != null) {
            String description = componentLibraryWrapper.getInfo();
            JSONObject json = new JSONObject();
            json.put("componentId", componentId);
            json.put("description", description);
            setJSONproperty(json);
        }
        return "JSON";
    }
}
