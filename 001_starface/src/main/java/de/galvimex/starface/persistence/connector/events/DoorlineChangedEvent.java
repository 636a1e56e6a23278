/*
 * A chained event that carries two lists of DoorlineBean, updated and deleted. Neither getter ever
 * returns null.
 */
package de.galvimex.starface.persistence.connector.events;

import de.starface.events.ChainedEvent;
import de.galvimex.starface.persistence.hibernate.doorline.DoorlineBean;

import java.util.LinkedList;
import java.util.List;

public class DoorlineChangedEvent extends ChainedEvent {

	private List<DoorlineBean> updated = new LinkedList<>();
	private List<DoorlineBean> deleted = new LinkedList<>();

	/**
	 * Copies the given lists into this event's own LinkedLists, so later edits to the caller's
	 * lists do not reach the event. A null list leaves that side empty.
	 */
	public DoorlineChangedEvent(List<DoorlineBean> updated, List<DoorlineBean> deleted) {
		super();
		if (updated != null) {
			this.updated.addAll(updated);
		}
		if (deleted != null) {
			this.deleted.addAll(deleted);
		}
	}
	
	/**
	 * Single-bean form. A null bean adds nothing, so passing only deleted yields an empty updated
	 * list.
	 */
	public DoorlineChangedEvent(DoorlineBean updated, DoorlineBean deleted) {
		super();
		if (updated != null) {
			this.updated.add(updated);
		}

		if (deleted != null) {
			this.deleted.add(deleted);
		}
	}

	public List<DoorlineBean> getUpdated() {
		return updated;
	}

	/**
	 * Stores the given list itself, not a copy. Null is replaced by a new empty list.
	 */
	public void setUpdated(List<DoorlineBean> updated) {
		if (updated == null) {
			updated = new LinkedList<>();
		}
		this.updated = updated;
	}

	public List<DoorlineBean> getDeleted() {
		return deleted;
	}

	/**
	 * Same null handling as setUpdated.
	 */
	public void setDeleted(List<DoorlineBean> deleted) {
		if (deleted == null) {
			deleted = new LinkedList<>();
		}
		this.deleted = deleted;
	}

}
