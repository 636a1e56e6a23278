/*
 * Base of every context menu element: it stores the type, icon, caption, component id, entry id
 * and disabled flag, and leaves updateViewState and perform to subclasses. Each instance gets a
 * random UUID as its entry id at construction, which ContextMenuNode.getEntry searches by, unless
 * setEntryId overwrites it.
 */
package de.galvimex.starface.module.ui;

import java.util.UUID;

/**
 * Abstract Context-Menu Entry, provides basic functionality to perform actions.
 * @param <C> The type of {@link IContext} that contains informations about the context menu is invoked.
 */
public abstract class ContextMenuEntry<C extends IContext> implements IContextMenuElement<C>{

	private String _type;
	private String _icon;

	private String _componentId;
	private String _entryId;
	private String _caption;
	private boolean _disabled;

	/**
	 * The icon starts as "none", and caption and component id stay null until set.
	 */
	public ContextMenuEntry(String type) {
		this._type = type;
		this._icon = "none";
		this._entryId = UUID.randomUUID().toString();
	}

	/**
	 * Plain entries get the type "entry"; nodes pass "node", "menu" or "group" instead.
	 */
	public ContextMenuEntry() {
		this("entry");
	}

	@Override
	public final String getType() {
		return _type;
	}

	@Override
	public final String getCaption() {
		return _caption;
	}

	@Override
	public final String getComponentId() {
		return _componentId;
	}

	@Override
	public final String getEntryId() {
		return _entryId;
	}

	@Override
	public final boolean isDisabled() {
			return _disabled;
	}

	public final void setCaption(String caption) {
		this._caption = caption;
	}

	public final void setComponentId(String componentId) {
		this._componentId = componentId;
	}

	public final void setEntryId(String entryId) {
		this._entryId = entryId;
	}

	public final void setDisabled(boolean disabled) {
		this._disabled = disabled;
	}

	public String getIcon() {
		return _icon;
	}

	public void setIcon(String icon) {
		this._icon = icon;
	}


}
