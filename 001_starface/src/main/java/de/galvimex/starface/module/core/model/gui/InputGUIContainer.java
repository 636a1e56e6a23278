/*
 * Holds an ordered tree of GUI objects with back-links to each parent. addChild moves a child away
 * from any previous parent and rejects an id already present anywhere in this subtree. afterLoad
 * re-links parents after deserialization, since the parent is not written to XML. copy rebuilds
 * the children from fresh copies, and copyChildren copies only the branches that hold selected
 * ids.
 */
package de.galvimex.starface.module.core.model.gui;

import de.galvimex.commons.util.ListUtil;

import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class InputGUIContainer extends InputGUIObject {
	
	private static final long serialVersionUID = 7689493444875215225L;

	private List<InputGUIObject> children = new LinkedList<>();

	@XmlElementWrapper
	@XmlElementRef
	public List<InputGUIObject> getChildren() {
		return children;
	}

	public void setChildren(List<InputGUIObject> children) {
		this.children = children;
	}
	
	public void addChild(InputGUIObject child) {
		// Appends at the end by inserting at index size().
		addChild(children.size(), child);
	}

	@Override
	public void afterLoad() {
		super.afterLoad();
		// Restores parent links before each child's own afterLoad, recursing down nested
		// containers.
		for (InputGUIObject io : getChildren()) {
			io.setParent(this);
			io.afterLoad();
		}
	}

	public void addChild(int index, InputGUIObject child) {
		// Detaching first means re-adding a child that already sits here, e.g. to reorder it,
		// passes the id check below.
		if (child.getParent() != null) {
			child.getParent().removeChild(child);
		}

		// Any matching id in the whole subtree counts as a collision and throws a
		// RuntimeException.
		if (findChildDeep(child.getId()) != null) {
			throw new RuntimeException("Id collision fuer element: " + child);
		}

		ListUtil.add(children, index, child);
		child.setParent(this);
	}

	/**
	 * Checks direct children first, then searches each nested container depth-first; returns null
	 * if none match.
	 */
	public InputGUIObject findChildDeep(String id) {
		InputGUIObject ret = findChild(id);
		if (ret != null)
			return ret;
		for (InputGUIObject child : children) {
			if (child instanceof InputGUIContainer) {
				ret = ((InputGUIContainer)child).findChildDeep(id);
				if (ret != null)
					return ret;
			}
		}
		return ret;
	}

	public InputGUIObject findChild(String id) {
		// A blank id never matches.
		if (StringUtils.isBlank(id))
			return null;
		return children.stream().filter(exe -> StringUtils.equals(exe.getId(), id)).findFirst().orElse(null);
	}

	public void removeChild(InputGUIObject child) {
		if (children.remove(child)) {
			child.setParent(null);
		}
	}
	
	@Override
	public InputGUITab copy() {
		InputGUITab clone = (InputGUITab) super.copy();
		// The clone's deserialized children are discarded and replaced by copies, so each child
		// gets a new id and a parent link to the clone.
		clone.getChildren().clear();
		for (InputGUIObject child : children) {
			clone.addChild(child.copy());
		}
		return clone;
	};
	
	/**
	 * Keeps each top-level child that is selected itself or holds a selected descendant, and
	 * copies its whole subtree. Selecting only a grandchild therefore copies its top-level
	 * ancestor with all of that ancestor's children.
	 */
	public List<InputGUIObject> copyChildren(Set<String> selectedIds) {
		List<InputGUIObject> ret = new LinkedList<>();
		for (InputGUIObject child : children) {
			if (containsChild(child, selectedIds)) {
				ret.add(child.copy());
			}
		}
		return ret;
	}

	private boolean containsChild(InputGUIObject container, Set<String> selectedIds) {
		if (selectedIds.contains(container.getId())) return true;
		if (container instanceof InputGUIContainer) {
			for (InputGUIObject child : ((InputGUIContainer) container).getChildren()) {
				if (containsChild(child, selectedIds)) {
					return true;
				}
			}
		}
		return false;
	}


}
