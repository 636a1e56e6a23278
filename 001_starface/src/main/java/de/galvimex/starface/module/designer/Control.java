/*
 * Runs the module designer dialog as Struts2 action methods on top of ModuleDesignerBijectionBase,
 * which supplies the conversation's ModuleDesignerForm, the session clipboard form and the module
 * registry. createNewModule and editModule are marked @Begin; they load a ModuleProject into the
 * form and choose the first active tab. activateTab rebuilds the timer, log or language sub-form
 * before rendering the selected tab. applyModule and saveModule both persist through storeModule;
 * only saveModule is marked @End and closes the dialog on success. cancelModule replies with JSON.
 */
package de.galvimex.starface.module.designer;

import com.opensymphony.xwork2.ActionContext;

import de.galvimex.starface.module.core.model.ModuleProject;
import de.galvimex.struts2.interceptors.Begin;
import de.galvimex.struts2.interceptors.ConversationInterceptor;
import de.galvimex.struts2.interceptors.End;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionMessage;

/**
 * moduleId and modulePass are filled through their setters before editModule runs; createNewModule
 * needs neither.
 */
public class Control extends ModuleDesignerBijectionBase {
    private static final Logger log = LogManager.getLogger(Control.class);

    private String moduleId;
    private String modulePass;

    /**
     * Fills the form with a fresh project from the registry and opens tab 1, the settings tab. Any
     * exception from creating or binding the project is logged, and ERROR is returned instead of
     * the editor result.
     */
    @Begin
    public String createNewModule() {
        Validate.notNull(moduleRegistry, "moduleRegistry=null");
        Validate.notNull(moduleDesignerForm, "moduleDesignerForm=null");

        try {
            this.moduleDesignerForm.init(this.moduleRegistry.createNewModule(), this.moduleRegistry);
            this.moduleDesignerForm.getTabList().setActiveTabId(1);
            return "moduleDesignerEditAndNew";
        } catch (Exception e) {
            log.error("Could not create new module.", e);
            return ERROR;
        }
    }

    /**
     * Opens an existing module on tab 2, the development tab. An unknown id and a rejected write
     * password lead to the same moduleNotFound message and the same close-and-reload result. The
     * caller therefore cannot tell the two cases apart.
     */
    @Begin
    public String editModule() {
        Validate.notNull(moduleRegistry, "moduleRegistry=null");
        Validate.notNull(moduleDesignerForm, "moduleDesignerForm=null");
        // Validate.notEmpty throws NullPointerException for a null id and IllegalArgumentException
        // for "".
        Validate.notEmpty(moduleId, "moduleId=empty");

        ModuleProject module = moduleRegistry.getModule4Edit(moduleId);

        if (module != null) {
            if (!module.getModule().checkWritePassword(modulePass)) {
                this.saveError("moduleId", new ActionMessage("module.designer.Control.moduleNotFound",
                        moduleId));
                return "moduleDesigner.close.reload";
            }
            // This must come before init, because ModuleDesignerForm.init passes the stored
            // password to the settings form. A blank password leaves the form's earlier value,
            // which starts as "".
            if (StringUtils.isNotBlank(modulePass)) {
                this.moduleDesignerForm.setPassword(modulePass);
            }
            moduleDesignerForm.init(module, moduleRegistry);
            moduleDesignerForm.getTabList().setActiveTabId(2);
            return "moduleDesignerEditAndNew";
        }
        else {
            this.saveError("moduleId", new ActionMessage("module.designer.Control.moduleNotFound",
                    moduleId));
            return "moduleDesigner.close.reload";
        }
    }

    @Override
    public String execute() {
        return "moduleDesignerWindow";
    }

    /**
     * The tab list posts here with the new active id already set. Tabs 5, 6 and 7 (timer, log,
     * language) are rebuilt from the current module before they are shown. Tab 7 exists only when
     * the language tab is enabled. Every other tab renders its existing state.
     */
    public String activateTab() {
        if (this.moduleDesignerForm.getTabList().getActiveTabId() == 5) {
            this.moduleDesignerForm.getTimer().init(
                    this.moduleDesignerForm.getProject().getModule());
        } else if (this.moduleDesignerForm.getTabList().getActiveTabId() == 6) {
            this.moduleDesignerForm.getLog().init(this.moduleDesignerForm.getProject().getModule(),
                    this.moduleRegistry);
        } else if (this.moduleDesignerForm.getTabList().getActiveTabId() == 7) {
            this.moduleDesignerForm.getLanguageForm().init(
                    this.moduleDesignerForm.getProject().getModule(),
                    this.moduleDesignerForm.getGui().getTab().getLanguagesForm().getLocaleList());
        }
        return this.moduleDesignerForm.getTabList().getActiveTab().getTilesDefName();
    }

    /**
     * On success the dialog closes. On failure the active tab is shown again, with the action
     * error added by storeModule. The modified flag is left as it is.
     */
    @End
    public String saveModule() {
        Validate.notNull(moduleRegistry, "moduleRegistry=null");
        Validate.notNull(moduleDesignerForm, "moduleDesignerForm=null");
        Validate.notNull(moduleDesignerForm.getProject(), "module=null");

        if (storeModule().equals(SUCCESS)) {
            return "moduleDesigner.close";
        }

        return this.moduleDesignerForm.getTabList().getActiveTab().getTilesDefName();
    }

    /**
     * Answers with {"modified": true|false}, so the client can decide whether closing would
     * discard changes.
     */
    public String cancelModule() {
        Validate.notNull(moduleDesignerForm, "moduleDesignerForm=null");

        if (this.module == null) {
        }
        this.setJSONproperty(new JSONObject().element("modified", this.moduleDesignerForm.isModified()));
        return "JSON";
    }

    /**
     * Saves like saveModule but keeps the dialog open. The modified flag is cleared only when the
     * store succeeded, so a failed apply still counts as unsaved.
     */
    public String applyModule() {
        Validate.notNull(moduleRegistry, "moduleRegistry=null");
        Validate.notNull(moduleDesignerForm, "moduleDesignerForm=null");
        Validate.notNull(moduleDesignerForm.getProject(), "module=null");

        if (storeModule().equals(SUCCESS)) {
            this.moduleDesignerForm.setModified(false);
        }

        return this.moduleDesignerForm.getTabList().getActiveTab().getTilesDefName();
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * Gives the id of the conversation that the interceptor holds for the current action context.
     */
    public String getConversationId() {
        return ConversationInterceptor.currentConversation(ActionContext.getContext()).getId();
    }

    public void setModulePass(String modulePass) {
        this.modulePass = modulePass;
    }
}
