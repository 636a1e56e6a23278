/*
 * Edits the component tree of one InputGUITab. A ComponentTreeForm caches wrappers around the
 * tab's components and tracks the selection, and a ComponentConfigForm built by ConfigFormFactory
 * shows the selected component's settings. init must run first to store the tab and module, and
 * update re-runs it. Add, move and remove find components by id through the tree cache, change
 * InputGUIContainer children directly, and report a boolean, logging and returning false when an
 * exception is caught. Every selection change rebuilds the config form.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor;

import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.gui.InputGUIContainer;
import de.galvimex.starface.module.core.model.gui.InputGUIObject;
import de.galvimex.starface.module.core.model.gui.InputGUITab;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ComponentConfigForm;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ConfigFormFactory;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentTree.ComponentTreeForm;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentTree.Control;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.viewhelpers.PaneSliderBean;
import de.galvimex.starface.viewhelpers.PaneSliderForm;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ComponentEditorForm extends PaneSliderForm {

	private static Logger log = LogManager.getLogger(ComponentEditorForm.class);

	private ComponentTreeForm componentTreeForm;
	private ComponentConfigForm<?> componentConfigForm;

	private InputGUITab editedTab;
	private Module module;

	public ComponentEditorForm() {
		componentTreeForm = new ComponentTreeForm();
		preparePaneSlider();
	}
	
	/**
	 * With true, the pane heights are overridden to 98% and 1% after preparePaneSlider, so pane 1
	 * nearly fills the height; false behaves like the no-argument constructor.
	 */
	public ComponentEditorForm(boolean _default) {
		if (_default) {
			componentTreeForm = new ComponentTreeForm();
			preparePaneSlider();
			PaneSliderBean paneSlider = getPaneSlider();
			paneSlider.getPane1().setHeight("98%");
			paneSlider.getPane2().setHeight("1%");
		} else {
			componentTreeForm = new ComponentTreeForm();
			preparePaneSlider();
		}
	}

	@Override
	protected void initPaneSlider(PaneSliderBean paneSlider) {
		paneSlider.setId("moduleDesigner.gui.tab.edit.componentLayoutEditor.paneSlider");
		paneSlider.setUrl("/admin/module/designer/gui.tab.edit.componentEditor.control.action");
		paneSlider.setActive(true);
		paneSlider.setVertical(false);
		paneSlider.getPane1().setClassName("white toplinedark rightlinedark bottomlinedark");
		paneSlider.getPane2().setClassName("white toplinedark rightlinedark");
		paneSlider.getPane1().setHeight("50%");
		paneSlider.getPane2().setHeight("50%");
		paneSlider.getPane2().setStatic(true);
		paneSlider.getPane2().setDisplay(true);
	}

	public ComponentConfigForm<?> getComponentConfig() {
		return componentConfigForm;
	}

	public void init(InputGUITab tab, Module module) {
		this.editedTab = tab;
		this.module = module;

		ComponentWrapper<InputGUIObject, Control> selected = null;
		// A null tab skips the tree setup and leaves selected null for the factory.
		if (editedTab != null) {
			componentTreeForm.init(editedTab);
			List<ComponentWrapper<InputGUIObject, Control>> selection = getComponentTree().getSelectedComponents4Tab(editedTab.getId());
			// When nothing is selected for this tab but it has children, the first child is
			// selected. For example, a tab with children [a, b] and no selection ends with a
			// selected.
			if (selection.isEmpty() && !editedTab.getChildren().isEmpty()) {
				componentTreeForm.singleSelectComponents(((InputGUIObject) editedTab.getChildren().get(0)).getId());
				selection = getComponentTree().getSelectedComponents4Tab(editedTab.getId());
			}
			// Only exactly one selected component feeds the config form; zero or several leave
			// selected null.
			if (selection.size() == 1)
				selected = (selection.get(0));
		}
		componentConfigForm = ConfigFormFactory.createForm(selected, this.module);
	}

	/**
	 * Rebuilds the tree and config form from the stored tab and module, and throws if init has not
	 * stored both.
	 */
	public void update() {
		if (module != null && editedTab != null)
			init(editedTab, module);
		else
			throw new IllegalStateException("Form was not initialized!");
	}

	public boolean addComponent(String parentId, String predecessorId, InputGUIObject gui) {
		// Non-push mode inserts just after the predecessor, or first when there is none.
		return addComponent(parentId, predecessorId, false, gui);
	}

	public boolean addComponent(String parentId, String predecessorId, boolean pushComponent, InputGUIObject gui) {
		ComponentWrapper<InputGUIObject, Control> parentWrapper = findComponent(parentId);
		ComponentWrapper<InputGUIObject, Control> predecessorWrapper = findComponent(predecessorId);
		InputGUIContainer parent;
		// An unknown or null parent id makes the tab itself the parent, using the tree's current
		// tab wrapper.
		if (parentWrapper == null) {
			parent = editedTab;
			parentWrapper = componentTreeForm.getCurrentTab();
		} else {
			// A found parent that does not allow subcomponents rejects the add.
			if (!parentWrapper.isSubcomponentsAllowed())
				return false;
			parent = (InputGUIContainer) parentWrapper.getWrappedElement();
		}
		if (parent == null || gui == null)
			return false;

		int position = 0;
		// In push mode with a predecessor, the position is the predecessor's child count, so 2
		// children give 2; without one it appends at the parent's end.
		if (pushComponent) {
			if (predecessorWrapper != null && parentWrapper.isSubcomponentsAllowed())
				position = predecessorWrapper.getChildren().size();
			else
				position = parent.getChildren().size();
		} else {
			// If the predecessor is not a child of parent, indexOf returns -1 and the position
			// becomes 0.
			if (predecessorWrapper != null)
				position = parent.getChildren().indexOf(predecessorWrapper.getWrappedElement()) + 1;
		}
		// Clamps the position to between 0 and the child count so addChild gets a valid index;
		// position 5 with 3 children becomes 3.
		position = Math.min(position, parent.getChildren().size());
		position = Math.max(position, 0);

		try {
			if (parentWrapper.isDisplayExtended()) {
				parent.addChild(position, gui);
			} else {
				// A parent not yet shown extended is switched to extended and the component is
				// appended, ignoring the computed position.
				parentWrapper.setDisplayExtended(true);
				parent.addChild(gui);
			}
		} catch (Exception e) {
			log.warn("Cannot add component", e);
			return false;
		}

		return true;
	}

	/**
	 * Returns true without change when the new parent is the moved component or lies inside it.
	 */
	public boolean moveComponent(final String parentId, final String predecessorId, final String componentId) {
		ComponentWrapper<InputGUIObject, Control> wrapper = findComponent(componentId);
		if (wrapper == null)
			return false;
		ComponentWrapper<InputGUIObject, Control> parentWrapper = findComponent(parentId);
		if (parentWrapper == null)
			parentWrapper = componentTreeForm.getCurrentTab();
		if (wrapper.getWrappedElement().getId().equals(parentWrapper.getWrappedElement().getId())
				|| isParent(wrapper.getWrappedElement(), parentWrapper.getWrappedElement()))
			return true;
		try {
			InputGUIObject element = wrapper.getWrappedElement();
			// The old parent and index are taken before removal so a failed add can put the
			// element back at its previous place.
			ComponentWrapper<InputGUIObject, Control> oldParentWrapper = wrapper.getParent();
			InputGUIContainer oldParent = (InputGUIContainer) oldParentWrapper.getWrappedElement();
			int oldIndex = oldParent.getChildren().indexOf(element);
			// false skips clearing the tree cache for this id, unlike a plain delete.
			removeComponent(componentId, false);
			// Uses non-push placement, so the element lands after predecessorId, or first when
			// there is none.
			if (!addComponent(parentId, predecessorId, element)) {
				oldParent.addChild(oldIndex, element);
				wrapper.setParent(oldParentWrapper);
				return false;
			}
		} catch (Exception e) {
			log.warn("Failed to move component", e);
			return false;
		}
		return true;
	}

	private boolean isParent(InputGUIObject component, InputGUIObject target) {
		// Walks up target's parent chain and returns true when component appears anywhere above
		// target.
		if (target.getParent() == null)
			return false;
		if (target.getParent().getId().equals(component.getId()))
			return true;
		return isParent(component, target.getParent());
	}

	public void selectComponent(String componentId) {
		componentTreeForm.singleSelectComponents(componentId);
		// The config form follows the clicked component, looked up in the tree cache.
		componentConfigForm = ConfigFormFactory.createForm(componentTreeForm.getComponentFromCache(componentId), module);
	}

	public void multiSelectComponent(String componentId) {
		componentTreeForm.multiSelectComponents(componentId);
		// With a multi selection, the config form is built for no component; rangeSelectComponent
		// does the same.
		componentConfigForm = ConfigFormFactory.createForm(null, module);
	}

	public void rangeSelectComponent(String componentId) {
		componentTreeForm.rangeSelectComponents(componentId);
		componentConfigForm = ConfigFormFactory.createForm(null, module);
	}

	public ComponentWrapper<InputGUIObject, Control> findComponent(final String id) {
		return componentTreeForm.getComponentFromCache(id);
	}

	public boolean removeComponent(String componentId, boolean clearCache) {
		ComponentWrapper<InputGUIObject, Control> wrapper = findComponent(componentId);
		if (wrapper == null)
			return false;

		try {
			// The wrapper's parent must wrap an InputGUIContainer, otherwise the cast fails and
			// false is returned.
			InputGUIContainer parent = (InputGUIContainer) wrapper.getParent().getWrappedElement();
			parent.removeChild(wrapper.getWrappedElement());
			// Detaching the wrapper mirrors the model change, and clearCache true also clears the
			// tree cache for this wrapper's id.
			wrapper.setParent(null);
			if (clearCache)
				componentTreeForm.clearCacheForExecutable(wrapper.getId());
		} catch (Exception e) {
			log.warn("Failed to remove component", e);
			return false;
		}
		return true;
	}

	public ComponentTreeForm getComponentTree() {
		return componentTreeForm;
	}

	public InputGUITab getTab() {
		return editedTab;
	}
}
