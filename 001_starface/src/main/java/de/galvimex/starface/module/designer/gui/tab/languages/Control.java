/*
 * Request action for the languages tab of the GUI designer. The conversation-scoped
 * `LanguagesForm` is injected through a final setter. `execute` has that form push its locale list
 * into the tab's resource bundles. A bundle id and a locale are bound as plain request properties
 * for subclasses and views.
 */
package de.galvimex.starface.module.designer.gui.tab.languages;

import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

public class Control extends ModuleDesignerBijectionBase {

	private static final long serialVersionUID = 1L;

	protected String resourceBundleId;
    protected String resourceBundleLocale;

    /**
     * Protected so the Ajax subclass can read the tab from it after `execute`.
     */
    protected LanguagesForm languagesForm;

    public String execute() {
        // Expects the injected form to have been set up with a tab beforehand; `update`
        // dereferences that tab.
        languagesForm.update();
        return "success";
    }

    @In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.gui.tab.languagesForm", nested = true)
    public final void setLanguagesForm(LanguagesForm languagesForm) {
        this.languagesForm = languagesForm;
    }

    public String getResourceBundleId() {
        return resourceBundleId;
    }

    public void setResourceBundleId(String resourceBundleId) {
        this.resourceBundleId = resourceBundleId;
    }

    public String getResourceBundleLocale() {
        return resourceBundleLocale;
    }

    public void setResourceBundleLocale(String resourceBundleLocale) {
        this.resourceBundleLocale = resourceBundleLocale;
    }
}
