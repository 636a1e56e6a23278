/*
 * Language settings for one GUI tab, built on the general `LanguageForm`. `init` takes the
 * module's default locale and the tab. `update` then writes the form's locale list and default
 * locale into that tab's resource bundle.
 */
package de.galvimex.starface.module.designer.gui.tab.languages;

import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.designer.language.LanguageForm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LanguagesForm extends LanguageForm {

    private static final long serialVersionUID = 8438207000420637435L;

    Logger log = LogManager.getLogger(LanguagesForm.class);

    private InputGUITab tab;

    /**
     * Each argument is applied only when it is non-null. With a null tab, the previous tab is kept
     * and no update runs.
     */
    public void init(InputGUITab tab, de.galvimex.starface.module.core.model.Module module) {
        if (module != null) {
            setDefaultLanguage(module.getDefaultLocale());
        }
        if (tab != null) {
            this.tab = tab;
            update();
        }
    }

    public void update() {
        // Requires a tab stored by an earlier `init` with a non-null tab.
        tab.updateResourceBundle(getLocaleList(), getDefaultLocale());
    }

    public InputGUITab getInputGUITab() {
        return tab;
    }
}
