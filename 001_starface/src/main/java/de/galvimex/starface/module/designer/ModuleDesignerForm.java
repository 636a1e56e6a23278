/*
 * Holds the whole editing state of one designer conversation: the ModuleProject being edited, one
 * sub-form per tab, the tab list, the write password and a modified flag. init binds a project to
 * every sub-form, and most getters here dereference project, so they need init to have run first.
 * Tabs 1 to 6 always exist. Tab 7 is added only when the setup value modules.showLangTab is true,
 * and that value is read once for the class.
 */
package de.galvimex.starface.module.designer;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.config.ConfigComponent;
import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.ModuleProject;
import de.galvimex.starface.module.core.model.errors.BasicError;
import de.galvimex.starface.module.designer.development.DevelopmentForm;
import de.galvimex.starface.module.designer.gui.GuiConfigForm;
import de.galvimex.starface.module.designer.language.LanguageForm;
import de.galvimex.starface.module.designer.log.LogForm;
import de.galvimex.starface.module.designer.resources.ResourcesForm;
import de.galvimex.starface.module.designer.settings.SettingsForm;
import de.galvimex.starface.module.designer.timer.TimersForm;
import de.galvimex.starface.viewhelpers.PaneSliderForm;
import de.galvimex.starface.viewhelpers.tabs.Tab;
import de.galvimex.starface.viewhelpers.tabs.TabList;

import java.util.List;

public class ModuleDesignerForm extends PaneSliderForm {

    public static final String KEY = "moduleDesigner";

    /**
     * Read once when the class is initialised, so changing the setup value affects only later
     * class loads, not existing or new forms.
     */
    public static final Boolean LANGUAGE_TAB_VISIBILITY = StarfaceComponentProvider.getInstance()
            .fetch(ConfigComponent.class)
            .getSetupValueAsBoolean("modules.showLangTab", false);

    private boolean modified;
    private final DevelopmentForm developmentForm;
    private final SettingsForm settingsForm;
    private final ResourcesForm resources;
    private final TimersForm timer;

    private final GuiConfigForm gui;

    private final LogForm log;

    private final LanguageForm languageForm;

    private final TabList tabList;
    private ModuleProject project;

    /**
     * Passed to the settings form in init, so it has to be set before init to take effect.
     */
    private String password = "";

    public ModuleDesignerForm() {
        this.developmentForm = new DevelopmentForm();
        this.settingsForm = new SettingsForm();
        this.gui = new GuiConfigForm();
        this.resources = new ResourcesForm();
        this.timer = new TimersForm();
        this.log = new LogForm();
        this.languageForm = new LanguageForm();

        // Tab switches post to Control.activateTab. The ids given below are the ones that method
        // checks: 5 is timer, 6 is log and 7 is language.
        this.tabList = new TabList("/admin/module/designer/control!activateTab.action");
        Tab tab = new Tab(1);
        tab.setTilesDefName("moduleDesigner.settings");
        tab.setCaptionKey("de.galvimex.starface.module.designer.tab.settings");
        this.tabList.addTab(tab);

        tab = new Tab(2);
        tab.setTilesDefName("moduleDesigner.development");
        tab.setCaptionKey("de.galvimex.starface.module.designer.tab.development");
        this.tabList.addTab(tab);

        tab = new Tab(3);
        tab.setTilesDefName("moduleDesigner.gui");
        tab.setCaptionKey("de.galvimex.starface.module.designer.tab.GUI");
        this.tabList.addTab(tab);

        tab = new Tab(4);
        tab.setTilesDefName("moduleDesigner.resources");
        tab.setCaptionKey("de.galvimex.starface.module.designer.tab.resources");
        this.tabList.addTab(tab);

        tab = new Tab(5);
        tab.setTilesDefName("moduleDesigner.timer");
        tab.setCaptionKey("de.galvimex.starface.module.designer.tab.timer");
        this.tabList.addTab(tab);

        tab = new Tab(6);
        tab.setTilesDefName("moduleDesigner.log");
        tab.setCaptionKey("de.galvimex.starface.module.designer.tab.log");
        this.tabList.addTab(tab);

        if (LANGUAGE_TAB_VISIBILITY) {
            tab = new Tab(7);
            tab.setTilesDefName("moduleDesigner.language");
            tab.setCaptionKey("de.galvimex.starface.module.designer.tab.language");
            this.tabList.addTab(tab);
        }

        this.tabList.setActiveTabId(1);
    }

    /**
     * Returns "error" as soon as any ERROR-level entry appears. Otherwise it returns the
     * lowercased level of the last entry, or "ok" when there are none. With [WARNING, INFO] the
     * result is "info", the last entry rather than the most severe. Only the module's direct
     * errors count, not the deep ones.
     */
    public String getErrorState() {
        String errorState = "ok";
        for (BasicError error : project.getModule().getErrors()) {
            if (error.getLevel() == BasicError.Level.ERROR) {
                return BasicError.Level.ERROR.name().toLowerCase();
            }
            else {
                errorState = error.getLevel().name().toLowerCase();
            }
        }

        return errorState;
    }

    public DevelopmentForm getDevelopment() {
        return developmentForm;
    }

    public ModuleProject getProject() {
        return project;
    }

    public ResourcesForm getResources() {
        return resources;
    }

    public SettingsForm getSettings() {
        return settingsForm;
    }

    public GuiConfigForm getGui() {
        return gui;
    }

    public TabList getTabList() {
        return tabList;
    }

    /**
     * project must be non-null. The gui form is initialised before the language form because the
     * language form takes its locale list from the gui tab.
     */
    public void init(ModuleProject project, ModuleRegistry moduleRegistry) {
        this.project = project;
        this.settingsForm.init(this.project.getModule(), this.password);
        this.developmentForm.init(project.getModule(), moduleRegistry);
        this.gui.init(project.getModule());
        this.resources.init(project);
        this.timer.init(project.getModule());
        this.log.init(project.getModule(), moduleRegistry);
        this.languageForm.init(project.getModule(), this.gui.getTab().getLanguagesForm()
                .getLocaleList());
    }

    public TimersForm getTimer() {
        return timer;
    }

    public LogForm getLog() {
        return log;
    }

    public de.galvimex.starface.module.core.model.Module getModule() {
        return project.getModule();
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Set to true by validateModule in the base action and back to false by Control.applyModule
     * after a successful store.
     */
    protected void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Despite the name, this returns the deep errors of every level, not only warnings.
     */
    public List<BasicError> getModuleWarnings() {
        return project.getModule().getErrorsDeep();
    }

    public boolean isModuleErroneous() {
        return project.getModule().isErroneousDeep();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public SettingsForm getSettingsForm() {
        return settingsForm;
    }

    public LanguageForm getLanguageForm() {
        return languageForm;
    }

    /**
     * Validates only the function currently open in the development editor, if there is one.
     */
    public void validate() {
        Function fn = this.developmentForm.getFunction().getFunction();
        if (fn != null) {
            fn.validate();
        }
    }
}
