/*
 * Backs the edit tab with a pane slider that pairs a component library with a component editor for
 * the current tab. init passes the tab and module to both editors and initialises the library.
 * getComponentLayoutEditor chooses the layout variant while the tab is empty and the regular
 * editor once it has children. It also holds the documentation flag set through the edit Control.
 */
package de.galvimex.starface.module.designer.gui.tab.edit;

import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.ComponentEditorForm;
import de.galvimex.starface.module.designer.gui.tab.edit.componentLibrary.ComponentLibraryForm;
import de.galvimex.starface.viewhelpers.PaneSliderBean;
import de.galvimex.starface.viewhelpers.PaneSliderForm;

public class EditForm extends PaneSliderForm {
	private final ComponentLibraryForm componentLibraryForm = new ComponentLibraryForm();
	private ComponentEditorForm componentEditorForm = new ComponentEditorForm();
	/**
	 * Layout editor variant, used only while the current tab has no children. init initialises
	 * it alongside the regular editor.
	 */
	private ComponentEditorForm componentLayoutEditor = new ComponentEditorForm(true);
	/**
	 * Starts true, so documentation is displayed until a request sets it false.
	 */
	private boolean displayDocumentation = true;

	public EditForm() {
		preparePaneSlider();
	}

	@Override
	protected void initPaneSlider(PaneSliderBean paneSlider) {
		paneSlider.setId("moduleDesigner.gui.tab.edit.paneSlider");
		// Slider callbacks go to the callback method of the edit control action.
		paneSlider.setUrl("/admin/module/designer/gui.tab.edit.control!callback.action");
		paneSlider.setActive(true);
		paneSlider.getPane2().setClassName("white toplinedark leftlinedark");
		// Pane 1 takes 75% of the width and pane 2 gets no explicit width.
		paneSlider.getPane1().setWidth("75%");
		paneSlider.getPane2().setWidth(null);
	}

	public ComponentLibraryForm getComponentLibrary() {
		return componentLibraryForm;
	}

	public void init(final InputGUITab tab, final Module module) {
		componentEditorForm.init(tab, module);
		componentLayoutEditor.init(tab, module);
		componentLibraryForm.init();
	}

	public void update() {

	}

	public ComponentEditorForm getComponentEditor() {
		return componentEditorForm;
	}

	public ComponentEditorForm getComponentLayoutEditor() {
		// Reads the children through the regular editor's tree, so that editor must have been
		// initialised. For example, a new tab with zero children yields componentLayoutEditor.
		if (componentEditorForm.getComponentTree().getCurrentTab().getChildren().isEmpty())
			return componentLayoutEditor;
		return getComponentEditor();
	}

	public boolean isDisplayDocumentation() {
		return displayDocumentation;
	}

	public void setDisplayDocumentation(boolean displayDocumentation) {
		this.displayDocumentation = displayDocumentation;
	}
}
