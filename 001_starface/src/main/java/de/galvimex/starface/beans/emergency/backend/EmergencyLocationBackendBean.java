package de.galvimex.starface.beans.emergency.backend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An emergency location with the lines assigned to it, keyed by line id. Adding a line with an id
 * already present replaces it.
 */
public class EmergencyLocationBackendBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int locationId;
	private final String name;
	private final boolean editable;
	private final Map<Integer, EmergencyLineBackendBean> lines = new LinkedHashMap<>();

	public EmergencyLocationBackendBean(int locationId, String name, boolean editable) {
		this.locationId = locationId;
		this.name = name;
		this.editable = editable;
	}

	public void addLine(EmergencyLineBackendBean line) {
		lines.put(line.getId(), line);
	}

	/**
	 * Null when no line with this id was added.
	 */
	public EmergencyLineBackendBean getLine(int lineId) {
		return lines.get(lineId);
	}

	/**
	 * A new list of the lines in ascending position (priority) order.
	 */
	public List<EmergencyLineBackendBean> getSortedLinesList() {
		List<EmergencyLineBackendBean> sorted = new ArrayList<>(lines.values());
		sorted.sort(Comparator.comparingInt(EmergencyLineBackendBean::getPosition));
		return sorted;
	}

	public int getLocationId() {
		return locationId;
	}

	public String getName() {
		return name;
	}

	public boolean isEditable() {
		return editable;
	}
}
