/*
 * Preview of one designer GUI tab, built on the instance configuration form. The public `init`
 * stores the tab and module, picks the preview locale, and initialises the parent form. It then
 * activates the tab that matches the previewed one and builds the sub-forms in that locale. The
 * protected `init` repeats this with the stored values, and the language accessors switch the
 * locale between calls.
 */
package de.galvimex.starface.module.designer.gui.tab.preview;

import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.designer.ModuleDesignerForm;
import de.galvimex.starface.module.manager.instanceConfig.InstanceConfigForm;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreviewForm extends InstanceConfigForm {

    private static final long serialVersionUID = 8438207000420637435L;

    Logger log = LogManager.getLogger(PreviewForm.class);

    private InputGUITab tab;

    private de.galvimex.starface.module.core.model.Module module;
    private Locale previewLocale;

    /**
     * Does nothing when the tab is null. Otherwise the module must be non-null, because its
     * default locale and tab list are read. An explicitly chosen locale is kept; only a missing
     * one falls back to the module default.
     */
    public void init(InputGUITab tab, de.galvimex.starface.module.core.model.Module module) {
        if (tab != null) {
            this.tab = tab;
            this.module = module;
            if (previewLocale == null) {
                setLanguage(this.module.getDefaultLocale());
            }
            super.init(null, this.module, previewLocale);
            // The active tab id is the tab's position in the module's GUI tab list plus 4. The
            // first tab gives 4, and a tab not in the list (`indexOf` is -1) gives 3.
            getTabList().setActiveTabId(module.getGUITabs().indexOf(tab) + 4);
            initSubForms(previewLocale);
        }
    }

    /**
     * Only valid after the public `init` has stored a tab and a module; the checks throw
     * otherwise.
     */
    protected void init() {
        Validate.notNull(tab, "tab=null");
        Validate.notNull(module, "module=null");
        init(tab, module);
    }

    public void setLanguage(String language) {
        // Null, empty or whitespace-only input selects the module's default locale. Any other
        // value is used as a language code through `Locale.of`.
        if (StringUtils.isBlank(language)) {
            previewLocale = de.galvimex.starface.module.core.model.Module.DEFAULT_LOCALE;
        } else {
            previewLocale = Locale.of(language);
        }
    }

    public String getLanguage() {
        return previewLocale.getLanguage();
    }

    public boolean getLanguageTabVisibility() {
        return ModuleDesignerForm.LANGUAGE_TAB_VISIBILITY;
    }
}
