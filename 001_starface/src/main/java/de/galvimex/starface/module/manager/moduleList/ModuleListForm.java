/*
 * Holds the session state of the module library table: sort order, search term, tabs, paging and a
 * map of modules the user has unlocked. init reads all modules from the registry and wraps them,
 * reusing the wrapper of an unlocked module. The list then goes through these steps: internal
 * modules are removed, resource keys are set up, the search filter is applied, the list is sorted
 * and the result goes into the paged list. The unlock map is transient, so a deserialized session
 * starts with no unlocked modules.
 */
package de.galvimex.starface.module.manager.moduleList;

import de.galvimex.commons.comparator.IgnoreCaseStringComparator;
import de.galvimex.commons.comparator.PropertyComparator;
import de.galvimex.starface.config.ListActionForm;
import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.errors.BasicError;
import de.galvimex.starface.viewhelpers.tabs.Tab;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public class ModuleListForm extends ListActionForm<ModuleWrapper>
{
	private static final long serialVersionUID = 1L;

	private Locale locale;

	/**
	 * The order is reversed against the ascending flag: ascending puts the higher warning level
	 * first. For example, with a at 2 and b at 0, 0 - 2 gives -2, so a comes before b.
	 */
	private int compareState(ModuleWrapper a, ModuleWrapper b) {
		if (getTableOrder().isAscending()) {
			return BasicError.getWarningLevel(b.getWarnings()) - BasicError.getWarningLevel(a.getWarnings());
		} else {
			return BasicError.getWarningLevel(a.getWarnings()) - BasicError.getWarningLevel(b.getWarnings());
		}
	}

	private transient Map<String, ModuleWrapper> unlockedModules = new HashMap<>();

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Java deserialization does not run field initializers for transient fields, so without
		// this the map would be null after the session is restored.
		unlockedModules = new HashMap<>();
	}

	public ModuleListForm()
	{
		// The table is sorted by module name ascending by default, and the module library tab (id
		// 2) is active.
		this.getTableOrder().setColumn("moduleName");
		this.getTableOrder().setAscending(true);

		List<Tab> tabList = this.getTabList();
		Tab instanceTab = new Tab(1);
		instanceTab.setName("instance");
		instanceTab.setUrl("/admin/module/manager/instanceList.control.action");
		instanceTab.setCaptionKey("de.galvimex.starface.module.tab.moduleConfiguration");
		tabList.add(instanceTab);

		Tab moduleTab = new Tab(2);
		moduleTab.setName("module");
		moduleTab.setUrl("/admin/module/manager/moduleList.control.action");
		moduleTab.setCaptionKey("de.galvimex.starface.module.tab.moduleLibrary");
		tabList.add(moduleTab);
		this.setActiveTabId(2);
	}

	void init(ModuleRegistry moduleRegistry, Locale locale)
	{
		this.locale = locale;
		setModules(moduleRegistry.getModules());
	}

	private void setModules(List<Module> modules)
	{
		List<ModuleWrapper> allModules = new LinkedList<>();

		for (Module module : modules) {
			// Reusing the unlocked wrapper keeps the password the user entered. Only the module
			// data and the locale are refreshed.
			ModuleWrapper wrapper = unlockedModules.get(module.getId());

			if (wrapper == null) {
				wrapper = new ModuleWrapper(module);
				wrapper.setLocale(locale);
				// A module without a write password is unlocked at once; a protected one stays
				// locked until enterPassword succeeds.
				if (!wrapper.isNeedsPassword()) {
					setModuleUnlocked(wrapper);
				}
			}
			else {
				wrapper.setLocale(locale);
				wrapper.update(module);
			}
			allModules.add(wrapper);
		}

		prepareVisibleModules(allModules);
	}

	private void prepareVisibleModules(List<ModuleWrapper> visibleModules)
	{
		removeInternalModules(visibleModules);
		visibleModules.forEach(moduleWrapper -> moduleWrapper.getModule().initResourceKeys());
		prepareVisibleModulesFromSearch(visibleModules);
		sortModules(visibleModules);
		getPagedList().useAllRows(visibleModules);
	}

	private void removeInternalModules(List<ModuleWrapper> modules)
	{
		if (modules != null && !modules.isEmpty()) {
			Predicate<ModuleWrapper> toRemove = module -> module.getModule().getInternal();
			modules.removeIf(toRemove);
		}
	}

	private void sortModules(List<ModuleWrapper> modules)
	{
		String column = getTableOrder().getColumn();
		boolean asc = getTableOrder().isAscending();
		Comparator<ModuleWrapper> comp;

		// "state" is matched ignoring case, while the other column keys must match exactly.
		// "license" sorts by the lowercase license state text and "protected" by the locked flag.
		if (StringUtils.equalsIgnoreCase("state", column)) {
			comp = this::compareState;
		}
		else if (StringUtils.equals(column, "license")) {
			comp = new PropertyComparator("licenseState", asc);
		}
		else if (StringUtils.equals(column, "protected")) {
			comp = new PropertyComparator("locked", asc);
		}
		else {
			// Any other column is used as a bean property name on ModuleWrapper, with String
			// values compared ignoring case.
			comp = new PropertyComparator(column, asc);
			((PropertyComparator) comp).addCustomComparator(String.class, new IgnoreCaseStringComparator());
		}
		modules.sort(comp);
	}

	private void prepareVisibleModulesFromSearch(List<ModuleWrapper> modules)
	{
		// A blank term keeps every module. Otherwise a module stays if its localized name or its
		// vendor contains the term, ignoring case.
		if (modules != null && !modules.isEmpty() && StringUtils.isNotBlank(this.getSearchTerm())) {
			Predicate<ModuleWrapper> remove = module -> !StringUtils.containsIgnoreCase(module.getModuleName(), getSearchTerm())
					&& !StringUtils.containsIgnoreCase(module.getModuleVendor(), getSearchTerm());
			modules.removeIf(remove);
		}
	}

	protected ModuleWrapper getUnlockedModule(String id)
	{
		return unlockedModules.get(id);
	}

	protected boolean isModuleUnlocked(String id)
	{
		return unlockedModules.containsKey(id);
	}

	protected void setModuleUnlocked(ModuleWrapper wrapper)
	{
		unlockedModules.put(wrapper.getModuleId(), wrapper);
	}

	protected void setModuleLocked(ModuleWrapper wrapper)
	{
		unlockedModules.remove(wrapper.getModuleId());
	}
}
