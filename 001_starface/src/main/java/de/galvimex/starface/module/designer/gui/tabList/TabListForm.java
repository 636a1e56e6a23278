/*
 * Holds the tab-list state of a module in the designer: the module, its GUI tabs, the selected tab
 * and a global Edit context menu with cut, copy and paste tab actions. init must run with a module
 * before selectTab, addGuiTab or removeTab. Each of these uses module and then calls init again,
 * which reloads the tab list and keeps the selection pointing at a tab of the module.
 */
package de.galvimex.starface.module.designer.gui.tabList;

import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.designer.gui.tabActions.CopyTabAction;
import de.galvimex.starface.module.designer.gui.tabActions.CutTabAction;
import de.galvimex.starface.module.designer.gui.tabActions.PasteTabAction;
import de.galvimex.starface.module.ui.ContextMenu;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TabListForm
{
	private Module													module;
	private List<InputGUITab>										tabs			= new LinkedList<>();
	private InputGUITab												selectedTab;

	/**
	 * Keyed by each menu's entry id. LinkedHashMap keeps insertion order, so getGlobalContextMenus
	 * returns the menus in the order they were added.
	 */
	private final Map<String, ContextMenu<de.galvimex.starface.module.designer.gui.Control>>	globalContextMenu	= new LinkedHashMap<>();

	public TabListForm()
	{
		ContextMenu<de.galvimex.starface.module.designer.gui.Control> editMenu = new ContextMenu<>();
		editMenu.setCaption("Edit");
		editMenu.add(new CutTabAction());
		editMenu.add(new CopyTabAction());
		editMenu.add(new PasteTabAction());
		globalContextMenu.put(editMenu.getEntryId(), editMenu);
	}

	public List<InputGUITab> getTabs()
	{
		return tabs;
	}

	public ContextMenu<de.galvimex.starface.module.designer.gui.Control> getGlobalContextMenu(final String menuId)
	{
		return globalContextMenu.get(menuId);
	}

	public List<ContextMenu<de.galvimex.starface.module.designer.gui.Control>> getGlobalContextMenus()
	{
		return new LinkedList<>(globalContextMenu.values());
	}

	/**
	 * Replaces tabs with the module's list. A selected tab still in that list is fetched again by
	 * id so the reference comes from the module. Otherwise the first tab is selected, or null when
	 * the module has no tabs.
	 */
	public void init(final Module module)
	{
		this.module = module;

		this.tabs = module.getGUITabs();
		if ( !tabs.isEmpty() )
		{
			if ( selectedTab != null && tabs.contains(selectedTab) )
			{
				// for updating refs to this selected tab
				selectedTab = this.module.getGUITabById(selectedTab.getId());
			}
			else
			{
				selectedTab = tabs.get(0);
			}
		}
		else
		{
			selectedTab = null;
		}
	}

	/**
	 * If the given tab is not contained in the module's tabs, init replaces it with the first tab.
	 */
	public void selectTab(final InputGUITab tab)
	{
		selectedTab = tab;
		init(module);
	}

	public InputGUITab getSelectedTab()
	{
		return selectedTab;
	}

	public void addGuiTab(final InputGUITab tab)
	{
		fixName(tab);
		module.addGUITab(tab);
		init(module);
	}

	/**
	 * Appends a counter starting at 2 until no tab in the module has the name. For example, "Tab"
	 * with "Tab" and "Tab2" already taken becomes "Tab3".
	 */
	private void fixName(final InputGUITab tab)
	{
		int i = 1;
		final String baseName = tab.getName();
		String name = baseName;
		while (tabExists(name))
		{
			i++;
			name = baseName + i;
		}
		tab.setName(name);
	}

	private boolean tabExists(final String tabName)
	{
		return module.getGUITabByName(tabName) != null;
	}

	public void removeTab(final InputGUITab tab)
	{
		module.removeGUITab(tab);
		init(module);
	}
}
