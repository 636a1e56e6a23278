package de.galvimex.starface.beans.emergency.configwriter;

import java.io.Serializable;

/**
 * A line that an emergency number is routed over at one location, with its priority.
 */
public class EmergencyLine implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Integer id;
	private final Integer priority;
	private final String name;

	public EmergencyLine(Integer id, Integer priority, String name) {
		this.id = id;
		this.priority = priority;
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	@Override
	public String toString() {
		return "EmergencyLine [id=" + id + ", priority=" + priority + ", name=" + name + "]";
	}
}
