package de.galvimex.starface.config.wire.forms;

import de.galvimex.starface.beans.emergency.gui.EmergencyUnit;
import de.galvimex.starface.persistence.hibernate.line.ETCLocationBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The emergency number settings as the form posts them: the units to save, the locations they
 * refer to and the ids of the emergency numbers removed.
 */
public class EmergencyNumbersForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<EmergencyUnit> emergencyNumbers = new ArrayList<>();
	private final List<ETCLocationBean> etcLocations = new ArrayList<>();
	private final Set<Integer> removedEmergencyNumbers = new HashSet<>();

	public List<EmergencyUnit> getEmergencyNumbers() {
		return emergencyNumbers;
	}

	public List<ETCLocationBean> getEtcLocations() {
		return etcLocations;
	}

	public Set<Integer> getRemovedEmergencyNumbers() {
		return removedEmergencyNumbers;
	}
}
