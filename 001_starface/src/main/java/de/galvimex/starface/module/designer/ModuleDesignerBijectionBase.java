/*
 * Gives the designer actions their shared state and helpers. Through @In/@Out it takes the
 * clipboard SessionForm from the session, the ModuleDesignerForm from the conversation and the
 * registry from the application scope, and hands the forms back out. Injecting the designer form
 * also caches the edited Module in the module field. storeModule and validateModule work on that
 * form. prepareJSON turns a function's statement tree into nested JSON. updateGlobalVariableName
 * picks an input-variable name that no other variable of the module uses.
 */
package de.galvimex.starface.module.designer;

import de.galvimex.commons.util.StringUtil;
import de.galvimex.starface.gui.component.ModuleComponent;
import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.ModuleProject;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.errors.BasicError;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree.ComponentTreeForm;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.shared.actions.Struts2ActionSupport;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.Out;
import de.galvimex.struts2.interceptors.ScopeType;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.ServletActionContext;

public class ModuleDesignerBijectionBase extends Struts2ActionSupport {
    private static final Logger log = LogManager.getLogger(ModuleDesignerBijectionBase.class);

    protected ModuleDesignerForm moduleDesignerForm;

    /**
     * Clipboard lists shared by every designer conversation of one HTTP session.
     */
    private SessionForm moduleSessionForm;

    protected ModuleRegistry moduleRegistry;

    /**
     * The module of the form's current project. It stays null until a form with a project is
     * injected, and storeModule updates it.
     */
    protected de.galvimex.starface.module.core.model.Module module;

    @Out(scope = ScopeType.SESSION)
    public final SessionForm getSessionForm() {
        return this.moduleSessionForm;
    }

    @In(scope = ScopeType.SESSION, create = true)
    public final void setSessionForm(SessionForm form) {
        this.moduleSessionForm = form;
    }

    @Out(scope = { ScopeType.CONVERSATION, ScopeType.REQUEST })
    public ModuleDesignerForm getModuleDesigner() {
        return this.moduleDesignerForm;
    }

    @In(scope = ScopeType.CONVERSATION, create = true)
    public final void setModuleDesigner(ModuleDesignerForm moduleDesigner) {
        this.moduleDesignerForm = moduleDesigner;

        // Before the form's init has run, its project is null and module keeps its previous value.
        if (this.moduleDesignerForm.getProject() != null) {
            this.module = this.moduleDesignerForm.getProject().getModule();
        }
    }

    @In(scope = ScopeType.APPLICATION, name = "moduleRegistry")
    public final void setModuleRegistry(ModuleRegistry moduleRegistry) {
        this.moduleRegistry = moduleRegistry;
    }

    /**
     * The registry returns the stored project, and init rebinds every sub-form to it. Only then
     * are module and the component library list refreshed from that project. On any exception the
     * error is logged and added as an action error, and ERROR is returned. If updateModule itself
     * throws, the form keeps its old project.
     */
    protected String storeModule() {
        try {
            this.moduleDesignerForm.init(moduleRegistry.updateModule(moduleDesignerForm.getProject()),
                    moduleRegistry);
            module = this.moduleDesignerForm.getProject().getModule();
            this.moduleDesignerForm.getDevelopment().getFunction().getEdit().getComponentLibrary()
                    .refreshModuleList(moduleRegistry, module);
            return SUCCESS;
        } catch (Exception e) {
            log.error("Could not save Module "
                    + this.moduleDesignerForm.getProject().getModule().getName(), e);
            addActionError("Unable to save module");
            return ERROR;
        }
    }

    /**
     * Marks the form modified first, even when there is no project to validate. Each deep error of
     * the module is then logged at its own level. The result is the given string when it is
     * non-empty, otherwise SUCCESS; ERROR comes back only when no form exists. For example,
     * validateModule("") gives SUCCESS and validateModule("tree") gives "tree".
     */
    protected String validateModule(String result) {
        String ret;

        if (this.moduleDesignerForm != null) {
            this.moduleDesignerForm.setModified(true);
            ModuleProject moduleToValidate = this.moduleDesignerForm.getProject();
            if (moduleToValidate != null) {
                if (log.isTraceEnabled()) {
                    log.trace("Validating module: " + moduleToValidate.getModule().getName());
                }
                this.moduleRegistry.validateObject(moduleToValidate.getModule());
                for (BasicError entry : moduleToValidate.getModule().getErrorsDeep()) {
                    switch (entry.getLevel()) {
                    case ERROR:
                        log.error(entry.getText());
                        break;
                    case WARNING:
                        log.warn(entry.getText());
                        break;
                    default:
                        log.info(entry.getText());
                        break;
                    }
                }
            }
            if (StringUtils.isNotEmpty(result)) {
                ret = result;
            } else {
                ret = SUCCESS;
            }
        } else {
            ret = ERROR;
        }
        return ret;
    }

    /**
     * The statement tree of the function in the development editor, for the JSON replies: the
     * entries of {@link #prepareJSON(ComponentWrapper)} with the action errors and messages.
     */
    protected JSONObject prepareJSON(ComponentTreeForm tree) {
        return prepareJSON(tree.getCurrentFunction()).element("actionErrors", getActionErrors())
                .element("actionMessages", getActionMessages());
    }

    /**
     * A statement's id and one entry per child: its HTML, whether it is extended, and the entries
     * of its own children while it is.
     */
    protected JSONObject prepareJSON(ComponentWrapper<ExecutableObject, ?> wrapper) {
        return new JSONObject().element("id", wrapper.getId()).element("entries", entries(wrapper));
    }

    /**
     * Builds one entry per direct child, rendering its HTML with a ModuleComponent bound to the
     * current servlet request. The method recurses only into children that allow subcomponents and
     * are shown extended. A collapsed child sends displayExtended false and no entries, so the
     * depth of the JSON follows the expanded part of the tree.
     */
    private JSONArray entries(ComponentWrapper<ExecutableObject, ?> wrapper) {
        JSONArray entries = new JSONArray();
        for (ComponentWrapper<ExecutableObject, ?> child : wrapper.getChildren()) {
            ModuleComponent component = new ModuleComponent();
            component.setRequest(ServletActionContext.getRequest());
            component.setId(child.getId());
            component.setType(child.getWrappedElement().getHintName());
            component.setCaption(child.getName());
            component.setSelected(String.valueOf(child.isSelected()));
            component.setDisabled(child.isDisabled());
            JSONObject entry = new JSONObject().element("id", child.getId()).element("html", component.getHTML())
                    .element("displayExtended", child.isDisplayExtended());
            if (child.isSubcomponentsAllowed() && child.isDisplayExtended()) {
                entry.element("entries", entries(child));
            }
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Needs module to be set. A blank basename becomes GLOBAL. Trace for "volume": the first
     * candidate is GUI_VOLUME. If another variable owns it, GUI_VOLUME_2 is tried next, then
     * GUI_VOLUME_3, and so on. The numbering starts at 2 because i begins at 1 and is incremented
     * before use.
     */
    public final void updateGlobalVariableName(Variable var, String basename) {
        String name = basename;
        if (StringUtils.isBlank(basename)) {
            name = "GLOBAL";
        }
        // base name used for numbered alternatives on name clashes
        String base = name;
        name = "GUI_" + name;
        name = StringUtil.makeAsciiCompliant(name.trim());
        name = name.toUpperCase();

        int i = 1;
        Variable variable = this.module.getInputVar(name);
        while (variable != null) {
            // Meeting the variable itself means its current name is already unique among input
            // variables, so it is left unchanged.
            if (variable == var) {
                return;
            }
            i++;
            name = "GUI_" + base + "_" + i;
            name = StringUtil.makeAsciiCompliant(name.trim());
            name = name.toUpperCase();
            variable = this.module.getInputVar(name);
        }
        var.setName(name);
    }
}
