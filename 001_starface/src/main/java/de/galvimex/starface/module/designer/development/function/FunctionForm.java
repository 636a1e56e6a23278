package de.galvimex.starface.module.designer.development.function;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.designer.development.function.edit.EditForm;
import de.galvimex.starface.module.designer.development.function.init.InitForm;
import de.galvimex.starface.viewhelpers.PaneSliderBean;
import de.galvimex.starface.viewhelpers.PaneSliderForm;
import de.galvimex.starface.viewhelpers.tabs.Tab;
import de.galvimex.starface.viewhelpers.tabs.TabList;

import java.util.List;

/***
 * UI Form for a function
 */
public class FunctionForm extends PaneSliderForm
{
	/***
	 * C'tor
	 */
	public FunctionForm() 
	{
		// init submember forms
		this.initForm = new InitForm();
		this.editForm = new EditForm();
		
		// init tab list
		tabList = new TabList("/admin/module/designer/development.function.control.action");
		
		// Tab ids 1 (settings) and 2 (edit) are the ids that activateInitTab, activateEditTab and
		// init switch to. Changing them here requires changing those methods too.
		Tab tab;
		
		//settings tab
		tab = new Tab(1);
		tab.setTilesDefName("moduleDesigner.development.function.init");
		tab.setCaptionKey("jsp.module.tab.function.settings");
		tabList.addTab(tab);
		
		tab = new Tab(2);
		tab.setTilesDefName("moduleDesigner.development.function.edit");
		tab.setCaptionKey("jsp.module.tab.edit");
		tabList.addTab(tab);

		// pane slider
		preparePaneSlider();
	}
	
	/***
     * @see de.galvimex.starface.viewhelpers.PaneSliderForm#initPaneSlider(de.galvimex.starface.viewhelpers.PaneSliderBean)
     */
    @Override
	protected void initPaneSlider(PaneSliderBean paneSlider)
	{
		// Fixed layout: the slider is not draggable and is not vertical. Pane1 is a static 42px
		// header, and pane2 takes height "*".
		paneSlider.setId("moduleDesigner.development.function.paneSlider");
		paneSlider.setActive(false);
		paneSlider.setVertical(false);
	
		// pane1
		paneSlider.getPane1().setClassName("white borderdark");
		paneSlider.getPane1().setStatic(true);
		paneSlider.getPane1().setHeight("42px");
	
		// pane2
		paneSlider.getPane2().setHeight("*");
	}
	
	/***
	 * Activates the edit tab
	 */
	public void activateEditTab()
	{
		tabList.setActiveTabId(2);
	}
	
	/***
	 * Activates the settings tab
	 */
	public void activateInitTab()
	{
		tabList.setActiveTabId(1);
	}

	/***
	 * Returns the edit form
	 */
	public EditForm getEdit() 
	{
		return editForm;
	}
	
	/***
	 * Returns the function object to edit
	 */
	public Function getFunction()
	{
		return function;
	}

	/***
	 * Returns the id of the function
	 */
	public String getId()
	{
		// Returns null when no function is selected.
		if(function != null) {
			return function.getId();
		}
		return null;
	}
	
	/***
	 * Returns the settings form
	 */
	public InitForm getInit() 
	{
		return initForm;
	}

	/***
	 * Returns the name of the function
	 */
	public String getName()
	{
		if(function != null) {
			return function.getName();
		}
		return null;
	}
	
	/***
	 * Returns the tab list of the function form
	 */
	public TabList getTabList()
	{
		return tabList;
	}

	/***
	 * Initialisation of the complete form
	 * @param func The function
	 * @param module The module 
	 * @param moduleRegistry The module registry
	 */
	public void init(Function func, de.galvimex.starface.module.core.model.Module module, ModuleRegistry moduleRegistry)
	{
		// The function may be null when nothing is selected. The module's function list is stored
		// as returned at the time of this call.
		this.function = func;
		this.moduleFunctions = module.getFunctions();
		
		// activate the edit tab initially
		tabList.setActiveTabId(2);
		
		// init main member forms
		initForm.init(func, module);
		// Both sub forms receive the same function, including null.
		editForm.init(func, module, moduleRegistry);
	}
	
	/**
	 * Null until init has run once.
	 */
	public List<Function> getModuleFunctions() {
		return moduleFunctions;
	}

	/***
	 * Submember holding the function data
	 */
    private Function function;
    
    /***
     * TabList of the function entity 
     */
    private final TabList tabList;
    
    /***
     * Form for the initial settings on a function
     */
    private final InitForm initForm;
    
    /***
	 * Form for the editing
	 */
	private final EditForm editForm;
	/**
	 * Set only by init.
	 */
	private List<Function> moduleFunctions;
}
