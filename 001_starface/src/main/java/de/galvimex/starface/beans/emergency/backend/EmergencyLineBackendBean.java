package de.galvimex.starface.beans.emergency.backend;

import java.io.Serializable;

/**
 * A line assigned to an emergency number at one location. The position is the line's priority;
 * lower positions are tried first.
 */
public class EmergencyLineBackendBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int id;
	private final int position;
	private final String name;

	public EmergencyLineBackendBean(int id, int position, String name) {
		this.id = id;
		this.position = position;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public int getPosition() {
		return position;
	}

	@Override
	public String toString() {
		return "EmergencyLineBackendBean [id=" + id + ", position=" + position + ", name=" + name + "]";
	}
}
