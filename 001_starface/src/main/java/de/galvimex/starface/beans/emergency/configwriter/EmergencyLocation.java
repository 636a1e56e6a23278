package de.galvimex.starface.beans.emergency.configwriter;

import de.starface.ch.processing.model.data.numbers.EmergencyNumber;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An emergency location with its lines, keyed by line id in the order they were added.
 */
public class EmergencyLocation implements EmergencyNumber.Location, Serializable {

	private static final long serialVersionUID = 1L;

	private final Integer id;
	private final String name;
	private final Map<Integer, EmergencyLine> lines = new LinkedHashMap<>();

	public EmergencyLocation(Integer id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public Integer getId() {
		return id;
	}

	public void addLine(EmergencyLine line) {
		lines.put(line.getId(), line);
	}

	/**
	 * Null when no line with this id was added.
	 */
	public EmergencyLine getLine(Integer lineId) {
		return lines.get(lineId);
	}

	@Override
	public String toString() {
		return "EmergencyLocation [id=" + id + ", name=" + name + ", lines=" + lines.values() + "]";
	}
}
