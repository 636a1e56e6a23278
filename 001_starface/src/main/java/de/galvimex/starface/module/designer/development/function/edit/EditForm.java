package de.galvimex.starface.module.designer.development.function.edit;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.ComponentEditorForm;
import de.galvimex.starface.module.designer.development.function.edit.componentLibrary.ComponentLibraryForm;
import de.galvimex.starface.viewhelpers.PaneSliderBean;
import de.galvimex.starface.viewhelpers.PaneSliderForm;

public class EditForm extends PaneSliderForm
{
	/***
	 * C'tor
	 */
	public EditForm()
	{
		// init member
		this.componentLibraryForm = new ComponentLibraryForm();
		// Two separate editor instances. The layout editor is built with the true flag, and init
		// only ever initialises componentEditorForm.
		this.componentEditorForm = new ComponentEditorForm();
		this.componentLayoutEditor = new ComponentEditorForm(true);
		
		// preparation of the PaneSlider 
		preparePaneSlider();
	}
	
	/***
     * @see de.galvimex.starface.viewhelpers.PaneSliderForm#initPaneSlider(de.galvimex.starface.viewhelpers.PaneSliderBean)
     */
    @Override
	protected void initPaneSlider(PaneSliderBean paneSlider)
	{
		// Pane1 takes 75% of the width; pane2 gets no width of its own.
		paneSlider.setId("moduleDesigner.development.function.edit.paneSlider");
		paneSlider.setUrl("/admin/module/designer/development.function.edit.control!callback.action");
		paneSlider.setActive(true);
	
		// pane2
		paneSlider.getPane2().setClassName("white leftlinedark toplinedark");
	
		// pane1
		paneSlider.getPane1().setWidth("75%");
	
		// pane2
		paneSlider.getPane2().setWidth(null);
	}
	
	/***
	 * Returns the library form
	 */
	public ComponentLibraryForm getComponentLibrary()
	{
		return componentLibraryForm;
	}
	
	/***
	 * Initialize the edit form based on the given function
	 * @param function The function
	 * @param module The module
	 * @param moduleRegistry The module registry
	 */
	public void init(Function function, de.galvimex.starface.module.core.model.Module module, ModuleRegistry moduleRegistry)
	{
		// The component editor is re-initialised on every call.
		componentEditorForm.init(function);

		// The library is loaded once and kept across init calls while its list is non-empty. If
		// loading yields an empty list, the next init loads again.
		if(componentLibraryForm.getLibraryList().isEmpty()) {
			componentLibraryForm.init(moduleRegistry, module);
		}
	}
	
	/***
	 * Returns the layout editor form if the current function has no children, otherwise the component editor form.
	 */
	public ComponentEditorForm getComponentLayoutEditor()
	{
		// The chain has no null checks, so the component tree must already have a current
		// function. The layout editor is returned only while that function has no children.
		if (componentEditorForm.getComponentTree().getCurrentFunction().getChildren().isEmpty()) {
			return componentLayoutEditor; 
		} else {
			return getComponentEditor();
		}
	}	
	
	/***
	 * Returns the associated component editor form
	 */
	public ComponentEditorForm getComponentEditor() 
	{
		return componentEditorForm;
	}

	/***
	 * Returns true if contextual documentation should be displayed in addition to the regular component config
	 */
	public boolean isDisplayDocumentation()
	{
		return displayDocumentation;
	}
	
	/***
	 * Sets whether the contextual documentation is displayed
	 * @param displayDocumentation
	 */
	public void setDisplayDocumentation(boolean displayDocumentation)
	{
		this.displayDocumentation = displayDocumentation;
	}

	
	///////////////////////////////////////////////////////////////////////////////////////
	// members
	private final ComponentLibraryForm componentLibraryForm;
	private ComponentEditorForm componentEditorForm;
	private ComponentEditorForm componentLayoutEditor;
	/**
	 * Documentation is shown by default.
	 */
	private boolean displayDocumentation = true;

}
