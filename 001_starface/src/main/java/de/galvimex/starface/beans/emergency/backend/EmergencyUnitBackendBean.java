package de.galvimex.starface.beans.emergency.backend;

import de.galvimex.starface.beans.emergency.gui.EmergencyUnit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An emergency number (telephone number id, name, extension) with its locations, keyed by
 * location id.
 */
public class EmergencyUnitBackendBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String number;
	private final Map<Integer, EmergencyLocationBackendBean> locations = new HashMap<>();

	public EmergencyUnitBackendBean() {
	}

	/**
	 * Takes id, name and number of the unit. Its location and lines are not copied.
	 */
	public EmergencyUnitBackendBean(EmergencyUnit unit) {
		this.id = unit.getId();
		this.name = unit.getName();
		this.number = unit.getNumber();
	}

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

	public Map<Integer, EmergencyLocationBackendBean> getLocations() {
		return locations;
	}
}
