/*
 * Base for the actions behind the component-config iframe. The framework injects the config form,
 * the component editor form and the component library form from conversation scope through the @In
 * setters. execute checks that both forms are present, lets the subclass apply its changes in
 * update, and dispatches to the iframe result. When update returns true, module validation also
 * runs. The var-arg actions first change the variable chosen by id and then run execute, so that
 * the changes are applied and the page is drawn again.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig;

import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.ComponentEditorForm;
import de.galvimex.starface.module.designer.development.function.edit.componentLibrary.ComponentLibraryForm;
import de.galvimex.starface.module.designer.development.function.init.VariableValueWrapper;
import de.galvimex.starface.module.designer.development.function.init.VariableWrapper;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ConfigControl<F extends ComponentConfigForm> extends ModuleDesignerBijectionBase {
    protected static final Logger log = LogManager.getLogger(ConfigControl.class);

    /**
     * Result name of the config iframe
     */
    private final String RESULT = "moduleDesigner.development.function.edit.componentEditor.componentConfig.iframe";

    protected ComponentEditorForm componentEditorForm;
    private ComponentLibraryForm componentLibrary;

    protected F componentConfigForm;

    /**
     * Index of the var-arg value to remove
     */
    private int index = -1;

    /**
     * The id of the var-arg variable to manage
     */
    private String id = "";

    public final String execute() {
        // Returns "error" without calling update when either form was not injected.
        if (componentConfigForm == null) {
            log.error("Submit without a component form!");
            return "error";
        } else if (componentEditorForm == null) {
            log.error("Submit without an edit form!");
            return "error";
        } else {
            // The value returned by update decides whether the dispatch result is passed through
            // validateModule.
            if (update()) {
                Objects.requireNonNull(this);
                return validateModule(dispatch(RESULT));
            } else {
                Objects.requireNonNull(this);
                return dispatch(RESULT);
            }
        }
    }

    /**
     * Applies the submitted changes to the component; returning true asks execute to validate the
     * module.
     */
    public abstract boolean update();


    public final String addVarArgValue() {
        // An id that is not in the map, including the default "", finds nothing. The values are
        // then left unchanged, but execute still runs.
        VariableWrapper varWrapper = componentConfigForm.getVarArgs().get(id);
        if (varWrapper != null) {
            // The new value starts as an empty string and takes the by-reference and by-value
            // permissions of its variable.
            VariableValueWrapper wrap = new VariableValueWrapper("", false, varWrapper.isValueByReferenceAllowed(), varWrapper.isValueByValueAllowed());
            varWrapper.getValues().add(wrap);
            // Marks the values as changed before execute calls update.
            varWrapper.valuesChanged();
        }
        return execute();
    }

    public final String removeVarArgValue() {
        VariableWrapper varWrapper = componentConfigForm.getVarArgs().get(id);
        if (varWrapper != null) {
            // Removes by position, so setIndex must give a position inside the list; for example,
            // index 1 removes the second value.
            varWrapper.getValues().remove(index);
            varWrapper.valuesChanged();
        }
        return execute();
    }

    public final void setIndex(int i) {
        index = i;
    }

    public final void setId(String id) {
        this.id = id;
    }

    @In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.development.function.edit.componentEditor.componentConfig", nested = true)
    public final void setComponentForm(final F componentForm) {
        componentConfigForm = componentForm;
    }

    @In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.development.function.edit.componentEditor", nested = true)
    public final void setEditForm(ComponentEditorForm form) {
        componentEditorForm = form;
    }

    @In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.development.function.edit.componentLibrary", nested = true)
    public void setComponentLibrary(ComponentLibraryForm form) {
        this.componentLibrary = form;
    }

    /**
     * Forwards to the library form, so setComponentLibrary must have been called first.
     */
    public void setCategory(int categoryIndex) {
        componentLibrary.setCategory(categoryIndex);
    }

}
