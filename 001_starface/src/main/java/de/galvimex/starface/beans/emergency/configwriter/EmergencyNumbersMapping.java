package de.galvimex.starface.beans.emergency.configwriter;

import de.starface.ch.processing.model.data.numbers.EmergencyNumber;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The emergency numbers of the system, keyed by extension in the order they were added. Adding a
 * number whose extension is present replaces it.
 */
public class EmergencyNumbersMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, EmergencyNumber> numbers = new LinkedHashMap<>();

	public void addNumber(EmergencyNumber number) {
		numbers.put(number.getNumber(), number);
	}

	/**
	 * Null when no number with this extension was added.
	 */
	public EmergencyNumber getNumber(String extension) {
		return numbers.get(extension);
	}
}
