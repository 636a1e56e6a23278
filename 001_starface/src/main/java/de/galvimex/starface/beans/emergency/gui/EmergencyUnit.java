package de.galvimex.starface.beans.emergency.gui;

import de.galvimex.starface.beans.emergency.backend.EmergencyLineBackendBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One emergency number at one location, as the line settings form shows it: the number's id, name
 * and extension, the location id and the lines assigned there.
 */
public class EmergencyUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String number;
	private int locationId;
	private List<EmergencyLineBackendBean> assignedLines = new ArrayList<>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int getLocationId() {
		return locationId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public List<EmergencyLineBackendBean> getAssignedLines() {
		return assignedLines;
	}

	public void setAssignedLines(List<EmergencyLineBackendBean> assignedLines) {
		this.assignedLines = assignedLines;
	}
}
