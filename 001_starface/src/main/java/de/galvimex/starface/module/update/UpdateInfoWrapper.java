/*
 * Extends a license-manager UpdateInfo with view state for an update page: the update type, a tab
 * list with a selected tab, feature and bugfix lists, and the module entries offered. One
 * constructor copies an existing UpdateInfo's bean properties and splits its feature and bugfix
 * text on semicolons. The other builds a module-only update from a build version and module
 * updates. applyModuleUpdates turns ModuleUpdates into ModuleEntry objects, keeps those to be
 * shown, then rebuilds the tabs, so the tabs reflect the lists only after it runs.
 */
package de.galvimex.starface.module.update;

import de.starface.license.manager.ws.beans.UpdateInfo;
import de.starface.license.manager.ws.beans.VersionWrapper;
import de.galvimex.starface.module.core.ModuleUpdate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;

public class UpdateInfoWrapper extends UpdateInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Each tab's name, lowercased, completes its template and label keys; for example, Bugfixes
     * gives server.update.body.template.bugfixes.
     */
    public static enum Tab {
        Features,
        Bugfixes,
        Modules;

        public String getTileTemplate() {
            return "server.update.body.template." + this.name().toLowerCase();
        }

        public String getResourceKey() {
            return "server.update.body.label." + this.name().toLowerCase();
        }

    }

    /**
     * Distinguishes a whole-system update from a module-only one. Both the display name and the
     * resource key use the lowercased constant name.
     */
    public static enum SoftwareUpdateType {
        System, Module;

        public String getResourceKey() {
            return "jsp.update.type." + this.name().toLowerCase();
        }

        public String getName() {
            return this.name().toLowerCase();
        };

    }

    /**
     * Defaults to System. Only the module constructor sets Module, which changes which entries
     * applyModuleUpdates keeps.
     */
    private SoftwareUpdateType softwareUpdateType = SoftwareUpdateType.System;

    private final List<Tab> tabs = new ArrayList<>();
    private Tab selectedTab;
    private boolean selected;
    private List<String> featureList = Collections.emptyList();
    private List<String> bugfixList = Collections.emptyList();
    /**
     * This list is final and empty, so getChangeList always returns an empty list.
     */
    private final List<String> changeList = Collections.emptyList();
    private List<ModuleEntry> modules = new ArrayList<>();

    private boolean displayExtended;

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Used to localize module names in applyModuleUpdates, so it must be set before that runs.
     */
    private Locale locale = Locale.ENGLISH;

    public UpdateInfoWrapper() {}


    /**
     * The type and locale are set before applyModuleUpdates because filtering depends on the type
     * and entry names depend on the locale. The feature and bugfix lists stay empty, so only a
     * Modules tab can appear.
     */
    public UpdateInfoWrapper(String buildVersion, Collection<ModuleUpdate> availableUpdates, Locale locale) {
        this.softwareUpdateType = SoftwareUpdateType.Module;
        setVersion(new VersionWrapper(buildVersion));
        this.locale = locale;

        applyModuleUpdates(availableUpdates);
    }

    public UpdateInfoWrapper(final UpdateInfo updateInfo) {

        try {
            // Any exception, such as a null version at the last step, is rethrown as an unchecked
            // exception. Tabs stay empty until applyModuleUpdates runs.
            PropertyUtils.copyProperties(this, updateInfo);

            // trimToEmpty turns a null text into an empty array, which gives an empty list; for
            // example, "A;B" gives [A, B]. Lists from Arrays.asList are fixed-size.
            this.featureList = Arrays.asList(StringUtils.split(StringUtils.trimToEmpty(getFeatures()), ";"));
            this.bugfixList = Arrays.asList(StringUtils.split(StringUtils.trimToEmpty(getBugfixes()), ";"));
            // The copied version is replaced by a VersionWrapper built from the source version's
            // string form.
            setVersion(new VersionWrapper(updateInfo.getVersion().toString()));

        } catch (final Exception e) {
            throw new IllegalArgumentException("Cannot wrap update info", e);
        }
    }

    public void applyModuleUpdates(final Collection<ModuleUpdate> availableUpdates) {

        for (final ModuleUpdate availableUpdate : availableUpdates) {
            final ModuleEntry moduleEntry = ModuleEntry.createModuleEntry(availableUpdate, locale);

            // Keeps entries whose availability is not NOT_REQUIRED. Entries for unknown modules
            // are dropped only in a module-only update, so a system update still lists them as
            // disabled.
            if (moduleEntry.isDisplay() && (!moduleEntry.isCustom() || !isModuleSoftwareUpdate())) {
                this.modules.add(moduleEntry);
            }
        }

        // Entries are appended, not replaced, so a second call adds the updates again before the
        // tabs are rebuilt.
        applyTabList();
    }

    public SoftwareUpdateType getSoftwareUpdateType() {
        return softwareUpdateType;
    }

    /**
     * Returns one availability message per disabled entry, in module order, each naming the module
     * and this build version.
     */
    public List<String> getWarnings(Locale locale) {
        return modules.stream().filter(ModuleEntry::isDisabled).map(module -> module.getAvailabilityMessage(locale, getBuildVersion())).collect(Collectors.toList());
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<String> getFeatureList() {
        return featureList;
    }

    public List<String> getBugfixList() {
        return bugfixList;
    }

    public List<ModuleEntry> getModules() {
        return modules;
    }

    public void setModules(List<ModuleEntry> modules) {
        this.modules = modules;
    }

    /**
     * Hash and equality depend only on the selected flag, so any two wrappers with the same flag
     * are equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        if (selected) {
            result = prime * result + 1231;
        } else {
            result = prime * result + 1237;
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UpdateInfoWrapper other = (UpdateInfoWrapper) obj;
        if (selected != other.selected)
            return false;
        return true;
    }

    public boolean isDisplayExtended() {
        return displayExtended;
    }

    public void setDisplayExtended(boolean displayExtended) {
        this.displayExtended = displayExtended;
    }

    public String getSelectedTab() {

        if (selectedTab == null)
            return null;

        return selectedTab.name();
    }

    /**
     * Tab.valueOf needs an exact constant name such as Modules. Any other string throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public void setSelectedTab(String selectedTab) {
        this.selectedTab = Tab.valueOf(selectedTab);
    }

    public List<Tab> getTabs() {
        return tabs;
    }

    /**
     * Rebuilds the tabs in the fixed order Features, Bugfixes, Modules, skipping empty lists. The
     * Modules tab also needs an avail code of 0. A tab already selected is kept even if it is
     * missing from the new list; otherwise the first tab is selected.
     */
    private void applyTabList() {
        tabs.clear();

        if (!getFeatureList().isEmpty()) {
            addTab(Tab.Features);
        }
        if (!getBugfixList().isEmpty()) {
            addTab(Tab.Bugfixes);
        }
        if (!modules.isEmpty() && getAvailCode().equals(Integer.valueOf(0))) {
            addTab(Tab.Modules);
        }

        if (selectedTab == null && !tabs.isEmpty()) {
            selectedTab = tabs.get(0);
        }
    }

    /**
     * Removing before adding keeps each tab in the list at most once and moves it to the end.
     */
    private void addTab(final Tab tab) {
        tabs.remove(tab);
        tabs.add(tab);
    }

    public String getName() {
        return softwareUpdateType.name();
    }

    public String getNameAsResourceKey() {
        return softwareUpdateType.getResourceKey();
    }

    /**
     * Returns "warning" as soon as any entry is disabled, otherwise an empty string.
     */
    public String getState() {
        for (final ModuleEntry moduleEntry : modules) {
            if (moduleEntry.isDisabled()) {
                return "warning";
            }
        }
        return "";
    }

    public boolean isSystemSoftwareUpdate() {
        return SoftwareUpdateType.System == softwareUpdateType;
    }

    public boolean isModuleSoftwareUpdate() {
        return SoftwareUpdateType.Module == softwareUpdateType;
    }

    /**
     * Returns the entries that are both marked for update and enabled. ModuleEntry extends
     * ModuleUpdate, so they collect into a ModuleUpdate list.
     */
    public List<ModuleUpdate> getModuleForUpdate() {
        return modules.stream().filter(moduleEntry -> moduleEntry.isUpdate() && !moduleEntry.isDisabled()).collect(Collectors.toList());
    }

    public List<String> getChangeList() {
        return changeList;
    }

    /**
     * Returns null when no version is set, as with the no-argument constructor. The other
     * constructors always set a VersionWrapper.
     */
    public String getBuildVersion() {

        if (getVersion() != null) {
            return getVersion().toString();
        }

        return null;
    }

}
