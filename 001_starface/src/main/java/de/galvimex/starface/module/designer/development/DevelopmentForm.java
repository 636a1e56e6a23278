package de.galvimex.starface.module.designer.development;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.designer.development.function.FunctionForm;
import de.galvimex.starface.module.designer.development.functionList.FunctionListForm;
import de.galvimex.starface.viewhelpers.PaneSliderBean;
import de.galvimex.starface.viewhelpers.PaneSliderForm;

/**
 * UI-Form for a module development
 */
public class DevelopmentForm extends PaneSliderForm
{
	/***
	 * C'tor
	 */
    public DevelopmentForm()
	{
		// sub view forms
		this.functionListForm = new FunctionListForm();
		// Both sub forms are created here before the pane slider is prepared. They are final, so
		// the getters never return null.
		this.functionForm = new FunctionForm();
		
		// pane slider
		preparePaneSlider();
	}

    @Override
	protected void initPaneSlider(PaneSliderBean paneSlider)
	{
		// Pane1 is fixed at 200px wide. Pane2 gets no width of its own. Slider size 8 and the
		// callback URL point at this module's development control.
		paneSlider.setId("moduleDesigner.development.paneSlider");
		paneSlider.setUrl("/admin/module/designer/development.control!callback.action");
		paneSlider.setSliderSize(8);
		paneSlider.setActive(true);
	
		// pane1
		paneSlider.getPane1().setWidth("200px");
		paneSlider.getPane1().setClassName("borderdark white");
		paneSlider.getPane1().setHeight("100%");
	
		// pane2
		paneSlider.getPane2().setWidth(null);
		paneSlider.getPane2().setHeight("100%");
	}
    
	/***
	 * Returns the sub view form for the currently selected function
	 */
	public FunctionForm getFunction()
	{
		return functionForm;
	}

	/***
	 * The id of the currently selected function
	 */
	public String getId()
	{
		if(functionForm != null) {
			return functionForm.getId();
		}
		return null;
	}

	/***
	 * Returns the name of the currently selected function
	 */
	public String getName()
	{
		if(functionForm != null) {
			return functionForm.getName(); 
		}
		return null;
	}

	/***
	 * Returns the sub view form for the function list
	 */
	public FunctionListForm getFunctionList()
	{
		return functionListForm;
	}
	
	/***
	 * Initialisation of the complete form
	 */
	public void init(de.galvimex.starface.module.core.model.Module module, ModuleRegistry moduleRegistry)
    {
		// The function list must be initialised first, because the function form is built from its
		// selected function. That selection may be null.
		functionListForm.init(module);
		functionForm.init(functionListForm.getSelectedFunction(), module, moduleRegistry);
    }
	
	/**
	 * Returns true if a function is currently selected
	 */
	public boolean isAnyFunctionSelected()
	{
		// Selection is held by the function list form, not by this form.
		return functionListForm.getSelectedFunction() != null;
	}
	
	/***
	 * Selects a function for editing
	 * @param func The function
	 */
	public void selectFunction(Function func)
	{
		// Selecting a function always switches to the edit tab. Callers that want the settings tab
		// activate it afterwards.
		functionListForm.selectFunction(func);
		
		functionForm.activateEditTab();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	// members
    private final FunctionListForm functionListForm;
    private final FunctionForm functionForm;
}
