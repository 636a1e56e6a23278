/*
 * Wraps one deployable object as a node of a display tree, linking it to its parent and children
 * and holding its display flags and context menu. Id and name fall back to an empty string when
 * nothing is wrapped, and isDisabled then reports true. getErrors and toString have no such
 * fallback and need a wrapped element. Parent and child links are set independently, so callers
 * must keep them consistent.
 */
package de.galvimex.starface.module.ui;

import de.galvimex.starface.module.core.model.DeployableObject;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.errors.BasicError;

import java.util.LinkedList;
import java.util.List;

/**
 * This class wraps {@link DeployableObject}s for display in a component tree.
 */
public class ComponentWrapper<Wrapped extends DeployableObject, Context extends IContext> {

	private Wrapped 							wrappedElement;
	private ComponentWrapper<Wrapped,Context> 	parent;
	/**
	 * Starts empty; setChildren replaces the list as given and does not set the children's parent.
	 */
	private List<ComponentWrapper<Wrapped, Context>>		children 		= new LinkedList<>();
	private boolean								selected;
	/**
	 * Defaults to expanded, so toString shows "v " for a new node that allows subcomponents.
	 */
	private boolean								displayExtended 			= true;
	private boolean 							visible 					= true;
	private boolean 							subcomponentsAllowed;

	private ContextMenu<Context>				componentActions 		= new ContextMenu<>();


	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isDisplayExtended() {
		return displayExtended;
	}

	public void setDisplayExtended(boolean displayExtended) {
		this.displayExtended = displayExtended;
	}

	public Wrapped getWrappedElement() {
		return wrappedElement;
	}

	public void setWrappedElement(Wrapped wrappedElement) {
		this.wrappedElement = wrappedElement;
	}

	public ComponentWrapper<Wrapped,Context> getParent() {
		return parent;
	}

	public void setParent(ComponentWrapper<Wrapped,Context> parent) {
		this.parent = parent;
	}

	public List<ComponentWrapper<Wrapped, Context>> getChildren() {
		return children;
	}

	public void setChildren(List<ComponentWrapper<Wrapped, Context>> children) {
		this.children = children;
	}

	public List<BasicError> getErrors() {
		// A Function reports its errors deep, while other objects report only their own. Unlike
		// getId and getName, this method requires a non-null wrapped element.
		if (wrappedElement instanceof Function) {
			return ((Function)wrappedElement).getErrorsDeep();
		} else {
			return wrappedElement.getErrors();
		}
	}

	public String getId() {
		if (wrappedElement != null) {
			return wrappedElement.getId();
		}
		return "";
	}

	public String getName() {
		if (wrappedElement != null) {
			return wrappedElement.getEscapedGUIString();
		}
		return "";
	}

	public boolean isDisabled() {
		// A wrapper with no element counts as disabled.
		return wrappedElement == null || wrappedElement.getDisabled();
	}

	public boolean isSubcomponentsAllowed() {
		return subcomponentsAllowed;
	}

	public void setSubcomponentsAllowed(boolean subcomponentsAllowed) {
		this.subcomponentsAllowed = subcomponentsAllowed;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean isVisible) {
		this.visible = isVisible;
	}

	public ContextMenu<Context> getComponentActions() {
		return componentActions;
	}

	public void setComponentActions(ContextMenu<Context> componentActions) {
		this.componentActions = componentActions;
	}

	@Override
	public String toString() {
		// For example, an expanded node that allows subcomponents, named "Foo", with no errors
		// gives "|: v Foo". An invisible leaf with errors gives "|: X [!] Foo". The visible flag
		// is shown only for nodes that don't allow subcomponents.
		StringBuilder sb = new StringBuilder();
		sb.append("|"); // Indicator
		sb.append(": "); // Indicator
		if (this.isSubcomponentsAllowed()) {
			if (this.isDisplayExtended()) {
				sb.append("v ");
			} else {
				sb.append("> ");
			}
		} else {
			if (visible) {
				sb.append("  ");
			} else {
				sb.append("X ");
			}
		}
		if (!(this.getErrors().isEmpty()) ) {
			sb.append("[!] "); // Warning Indicator
		}
		sb.append(this.getName());
		return sb.toString();
	}

}
