/*
 * Keeps the editor's tree of wrappers around a function's executable objects, together with a
 * selection for each function. init wraps a function and calls updateComponentWrapper, which walks
 * the model recursively and reuses wrappers from componentCache by object id, so state held on a
 * wrapper, such as isDisplayExtended or its selected flag, carries over between rebuilds; update
 * repeats the walk for the same function. The select methods change both the wrapper flags and the
 * list stored in selectedComponents under the current function's id, and each of them needs init
 * first. clearCacheForExecutable drops a subtree from the cache and from every selection, and
 * buildComponentActions gives each wrapper a freshly built context menu.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree;

import de.galvimex.starface.db.helpers.Defaults;
import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.errors.BasicError;
import de.galvimex.starface.module.core.model.errors.fixes.QuickFix;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions.CollapseAllAction;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions.CopyAction;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions.CutAction;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions.DeleteAction;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions.DisableAction;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions.EnableAction;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions.ExpandAllAction;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions.PasteAboveAction;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions.PasteBelowAction;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentActions.QuickFixAction;
import de.galvimex.starface.module.ui.ComponentWrapper;
import de.galvimex.starface.module.ui.ContextMenu;
import de.galvimex.starface.module.ui.ContextMenuGroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ComponentTreeForm {

    /**
     * represents the currently selected Function.
     */
    private ComponentWrapper<ExecutableObject, Control> currentFunction;
    /**
     * Acts on the whole current selection; it is built once in the constructor and returned
     * unchanged by getGlobalContextMenu.
     */
    private final ContextMenu<Control> globalContextMenu;
    /**
     * Maps an executable object id to its wrapper; entries are added by init and the tree walk and
     * removed only by clearCacheForExecutable, so wrappers of functions edited earlier remain
     * here.
     */
    private final Map<String, ComponentWrapper<ExecutableObject, Control>> componentCache;
    /**
     * Maps a function id to its selected wrappers, so each function keeps its own selection; the
     * lists hold the same wrapper instances as componentCache, and membership in them is what the
     * tree walk turns into the selected flag.
     */
    private final Map<String, List<ComponentWrapper<ExecutableObject, Control>>> selectedComponents;

    public ComponentTreeForm() {
        componentCache = new HashMap<String, ComponentWrapper<ExecutableObject, Control>>();
        selectedComponents = new HashMap<String, List<ComponentWrapper<ExecutableObject, Control>>>();

        // prepare global actions
        globalContextMenu = new ContextMenu<Control>();
        globalContextMenu.setCaption("Edit");
        globalContextMenu.add(new CutAction("Cut selected components", "cut"));
        globalContextMenu.add(new CopyAction("Copy selected components", "copy"));
        globalContextMenu.add(new PasteAboveAction("Paste above selected components", "paste-above"));
        globalContextMenu.add(new PasteBelowAction("Paste below selected components", "paste-below"));
        globalContextMenu.add(new DisableAction("Disable selected components", "disable"));
        globalContextMenu.add(new EnableAction("Enable selected components", "enable"));
        globalContextMenu.add(new DeleteAction("Delete selected components", "delete"));
    }

    /**
     * Initializes the form for the given module object. Any prior data in the form will be overwritten!
     * 
     * @param function
     *            the new module to edit
     */
    public void init(Function function) {
        ComponentWrapper<ExecutableObject, Control> currentWrapper = new ComponentWrapper<ExecutableObject, Control>();
        currentWrapper.setWrappedElement(function);
        // currentFunction must be assigned before the walk, because updateComponentWrapper reads
        // currentFunction.getId() to find the selection list.
        this.currentFunction = currentWrapper;
        updateComponentWrapper(currentWrapper, true);
        // The function wrapper is cached after the walk; its children were already cached during
        // it.
        componentCache.put(function.getId(), currentWrapper);
    }

    /**
     * Updates the forms data. A prior call to init() is needed.
     */
    public void update() throws IllegalStateException {
        if (currentFunction != null) {
            // The top wrapper is always passed as visible; visibility further down depends on
            // expansion.
            updateComponentWrapper(currentFunction, true);
        } else {
            throw new IllegalStateException("Form was not initialized!");
        }
    }

    @SuppressWarnings("unchecked")
	private void updateComponentWrapper(ComponentWrapper<ExecutableObject, Control> topElement, boolean visible) {
        // For a non-container element nothing is changed.
        if (topElement.getWrappedElement() instanceof ExecutableContainer) {
            // A new list is built on every pass, so children removed from the model drop out of
            // the tree while their wrappers stay in componentCache.
            List<ComponentWrapper<ExecutableObject, Control>> children = new LinkedList<ComponentWrapper<ExecutableObject, Control>>();
            ExecutableContainer parent = (ExecutableContainer) topElement.getWrappedElement();
            for (ExecutableObject child : parent.getChildren()) {
                // Reusing the cached wrapper for this id keeps its flags, such as expansion,
                // across rebuilds.
                ComponentWrapper<ExecutableObject, Control> wrapper = componentCache.get(child.getId());
                if (wrapper == null) {
                    wrapper = new ComponentWrapper<ExecutableObject, Control>();
                    componentCache.put(child.getId(), wrapper);
                }
                // Set even on cached wrappers, so a wrapper always points at the object that
                // getChildren currently returns for its id.
                wrapper.setWrappedElement(child);
                // Menus are rebuilt on every update so that the quick fixes follow the component's
                // current errors.
                buildComponentActions(wrapper);
                wrapper.setParent(topElement);
                wrapper.setVisible(visible);
                // The selected flag is recomputed from the current function's selection list, so
                // flags and list agree after each update.
                if ((selectedComponents.get(currentFunction.getId()) != null)
                        && selectedComponents.get(currentFunction.getId()).contains(wrapper)) {
                    wrapper.setSelected(true);
                } else {
                    wrapper.setSelected(false);
                }

                children.add(wrapper);

                if (wrapper.getWrappedElement() instanceof ExecutableContainer) {
                    boolean childrenVisible = true;
                    // Example: a visible container with isDisplayExtended false stays visible
                    // itself but passes visible=false to its whole subtree, and a hidden container
                    // hides its subtree whatever its expansion.
                    if (!wrapper.isVisible() || !wrapper.isDisplayExtended()) {
                        childrenVisible = false;
                    }
                    updateComponentWrapper(wrapper, childrenVisible);
                }
            }

            topElement.setChildren(children);
            topElement.setSubcomponentsAllowed(true);
        }
    }

    /**
     * Replaces the wrapper's menu with a new one on each call; the entries use the same second
     * arguments as the global menu.
     */
    protected void buildComponentActions(ComponentWrapper<ExecutableObject, Control> component) {
        ContextMenu<Control> menu = new ContextMenu<Control>();
        menu.add(new CutAction("Cut this component", "cut"));
        menu.add(new CopyAction("Copy this component", "copy"));
        menu.add(new PasteAboveAction("Paste above this component", "paste-above"));
        menu.add(new PasteBelowAction("Paste below this component", "paste-below"));
        menu.add(new EnableAction("Enable this component", "enable"));
        menu.add(new DisableAction("Disable this component", "disable"));
        menu.add(new ExpandAllAction("Expand all subcomponents", "expand"));
        menu.add(new CollapseAllAction("Collapse all subcomponents", "collapse"));

        // build quickfix actions
        ContextMenuGroup<Control> fixGroup = new ContextMenuGroup<Control>();
        fixGroup.setCaption("Quickfixes");
        // Each quick fix of each error becomes its own entry, and all of them share "quickfix" as
        // their second argument.
        for (BasicError error : component.getErrors()) {
            if (!error.getQuickFixes().isEmpty()) {
                for (QuickFix fix : error.getQuickFixes()) {
                    fixGroup.add(new QuickFixAction(fix, "quickfix"));
                }
            }
        }
        // demo quickfix
        if (Defaults.TESTMODE_LOCAL) {
            fixGroup.add(new QuickFixAction(new QuickFix() {

                @Override
				public void performFix() throws Exception {

                }

                @Override
				public String getName() {
                    return "fix hello world";
                }
            }, "quickfix"));
        }
        // The group is attached only when it has entries, so a component without fixable errors
        // gets no empty submenu.
        if (!fixGroup.isEmptyList()) {
            menu.add(fixGroup);
        }

        component.setComponentActions(menu);
    }

    /**
     * Recurses through the wrapped model's children before removing the node itself, and removes
     * the wrapper from the selection lists of every function; an id that is not cached does
     * nothing.
     */
    public void clearCacheForExecutable(String componentId) {
        ComponentWrapper<ExecutableObject, Control> topElement = componentCache.get(componentId);
        if (topElement != null) {
            if (topElement.getWrappedElement() instanceof ExecutableContainer) {
                ExecutableContainer parent = (ExecutableContainer) topElement.getWrappedElement();
                for (ExecutableObject exec : parent.getChildren()) {
                    clearCacheForExecutable(exec.getId());
                }
            }
            // The key removed is the wrapper's own id rather than the componentId argument.
            componentCache.remove(topElement.getId());
            for (List<ComponentWrapper<ExecutableObject, Control>> selected : selectedComponents.values()) {
                selected.remove(topElement);
            }
        }
    }

    /**
     * Null until init has run.
     */
    public ComponentWrapper<ExecutableObject, Control> getCurrentFunction() {
        return currentFunction;
    }

    public ComponentWrapper<ExecutableObject, Control> getComponentFromCache(String componentId) {
        // Returns null for an id that is not cached; callers check for it.
        return componentCache.get(componentId);
    }

    public List<ComponentWrapper<ExecutableObject, Control>> getSelectedComponents() {
        // Reads currentFunction's id, so this may only be called after init.
        return getSelectedComponents4Function(currentFunction.getId());
    }

    /**
     * Returns a copy, so callers can iterate while the select methods change the stored list; a
     * function with no entry gets Collections.emptyList(), which cannot be modified.
     */
    public List<ComponentWrapper<ExecutableObject, Control>> getSelectedComponents4Function(String functionId) {
        if (selectedComponents.get(functionId) == null) {
            return Collections.emptyList();
        }
        return new LinkedList<ComponentWrapper<ExecutableObject, Control>>(selectedComponents.get(functionId));
    }

    /**
     * Selects every wrapper below the current function but not the function wrapper itself: the
     * stored list is created or emptied, then traverse runs over each top-level child with the
     * mode on and no bounds, so the mode never flips.
     */
    public void completeSelectComponents() throws IllegalStateException {
        if (currentFunction == null) {
            throw new IllegalStateException("Form not initialized with function!");
        }
        if ((currentFunction == null) && currentFunction.getChildren().isEmpty()) {
            return;
        }

        List<ComponentWrapper<ExecutableObject, Control>> currentlySelected = selectedComponents.get(currentFunction.getId());
        if (currentlySelected == null) {
            currentlySelected = new LinkedList<ComponentWrapper<ExecutableObject, Control>>();
            selectedComponents.put(currentFunction.getId(), currentlySelected);
        } else {
            currentlySelected.clear();
        }
        for (ComponentWrapper<ExecutableObject, Control> child : currentFunction.getChildren()) {
            traverse(currentlySelected, child, null, null, new AtomicBoolean(true));
        }
    }

    /**
     * Makes the given component the only selected one; an id that is not cached leaves everything
     * unchanged.
     */
    public void singleSelectComponents(String selectedID) throws IllegalStateException {
        if (currentFunction == null) {
            throw new IllegalStateException("Form not initialized with function!");
        }
        ComponentWrapper<ExecutableObject, Control> current = componentCache.get(selectedID);

        if (current == null) {
            return;
        }

        current.setSelected(true);

        List<ComponentWrapper<ExecutableObject, Control>> currentlySelected = new LinkedList<ComponentWrapper<ExecutableObject, Control>>();
        currentlySelected.add(current);
        // put swaps in the new list and returns the old one, whose wrappers other than the new
        // choice then lose their flag; wrappers that were not in the old list are not touched.
        List<ComponentWrapper<ExecutableObject, Control>> previousSelected = selectedComponents
                .put(currentFunction.getId(), currentlySelected);
        if (previousSelected != null) {
            for (ComponentWrapper<ExecutableObject, Control> previous : previousSelected) {
                if (!previous.getId().equals(current.getId())) {
                    previous.setSelected(false);
                }
            }
        }
    }

    /**
     * Toggles one component in or out of the selection, creating the list on first use; the
     * wrapper's own flag decides the direction, so flag and list must agree.
     */
    public void multiSelectComponents(String selectedID) throws IllegalStateException {
        if (currentFunction == null) {
            throw new IllegalStateException("Form not initialized with function!");
        }

        ComponentWrapper<ExecutableObject, Control> current = componentCache.get(selectedID);

        if (current == null) {
            return;
        }

        List<ComponentWrapper<ExecutableObject, Control>> currentlySelected = selectedComponents.get(currentFunction
                .getId());
        if (currentlySelected == null) {
            currentlySelected = new LinkedList<ComponentWrapper<ExecutableObject, Control>>();
            selectedComponents.put(currentFunction.getId(), currentlySelected);
        }

        if (current.isSelected()) {
            current.setSelected(false);
            currentlySelected.remove(current);
        } else {
            current.setSelected(true);
            currentlySelected.add(current);
        }
    }

    /**
     * Selects every component between an anchor and the clicked component in depth-first tree
     * order, and unselects everything else under the function.
     */
    public void rangeSelectComponents(String selectedID) throws IllegalStateException {
        if (currentFunction == null) {
            throw new IllegalStateException("Form not initialized with function!");
        }
        ComponentWrapper<ExecutableObject, Control> current = componentCache.get(selectedID);
        if (current == null) {
            return;
        }

        ComponentWrapper<ExecutableObject, Control> first = null;

        List<ComponentWrapper<ExecutableObject, Control>> currentlySelected = selectedComponents.get(currentFunction
                .getId());
        if (currentlySelected == null) {
            currentlySelected = new LinkedList<ComponentWrapper<ExecutableObject, Control>>();
            selectedComponents.put(currentFunction.getId(), currentlySelected);
        }

        // the range starts at the first selected component, or at the first child if nothing is selected
        if (!currentlySelected.isEmpty()) {
            // The anchor is looked up again in the cache by its id.
            first = componentCache.get(currentlySelected.get(0).getId());
        } else {
            if (currentFunction.getChildren().isEmpty()) {
                return;
            }
            first = componentCache.get(currentFunction.getChildren().get(0).getId());
        }
        // The list is reduced to the anchor; traverse then clears the rest and rebuilds the range.
        currentlySelected.clear();
        currentlySelected.add(first);
        // The walk starts at the function wrapper with the mode off, bound1 as the clicked id and
        // bound2 as the anchor id. Example with top-level children A, B, C, D, A selected and C
        // clicked: A is reached with the mode off, matches bound2, flips the mode on and is
        // selected; B is selected; C is selected and flips the mode off; D is unselected, giving
        // [A, B, C]. Clicking above the anchor works the same, since either bound flips the mode.
        traverse(currentlySelected, currentFunction, current.getId(), first.getId(), new AtomicBoolean(false));
    }

    /**
     * Depth-first pre-order walk that applies the current mode to each node and flips the mode at
     * a bound; the AtomicBoolean is one mutable flag shared by all recursive calls, so a flip
     * inside one subtree carries over to later siblings.
     */
    private void traverse(List<ComponentWrapper<ExecutableObject, Control>> currentlySelected,
            ComponentWrapper<ExecutableObject, Control> current, String bound1, String bound2, AtomicBoolean selectMode) {
        if (selectMode.get()) {
            current.setSelected(true);

            if (!currentlySelected.contains(current)) {
                currentlySelected.add(current);
            }

        } else {
            current.setSelected(false);

            currentlySelected.remove(current);
        }

        if (current.getId().equals(bound1) || current.getId().equals(bound2)) {
            // When both bounds are the same id, as when the anchor itself is clicked, the mode is
            // not flipped, so only that component ends up selected.
            if (!current.getId().equals(bound1) || !current.getId().equals(bound2)) {
                selectMode.set(!selectMode.get());
            }
            // A bound node always ends up selected, even when the flip has just turned the mode
            // off on it.
            current.setSelected(true);
            if (!currentlySelected.contains(current)) {
                currentlySelected.add(current);
            }
        }

        if (!current.getChildren().isEmpty()) {
            for (ComponentWrapper<ExecutableObject, Control> child : current.getChildren()) {
                traverse(currentlySelected, child, bound1, bound2, selectMode);
            }
        }
    }

    public ContextMenu<Control> getGlobalContextMenu() {
        return globalContextMenu;
    }
}
