package de.galvimex.starface.config.wire.forms;

import java.io.Serializable;

/**
 * An echo canceller type (row of echocancellertype): its id, the driver name, the name shown and
 * whether it runs in hardware.
 */
public class EchoCancelation implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Id of the built-in type "no echo cancellation", which needs no table row.
	 */
	private static final int NONE_ID = 0;

	private final int id;
	private final String drivername;
	private final String guiname;
	private final boolean hardware;

	public EchoCancelation(int id, String drivername, String guiname, boolean hardware) {
		this.id = id;
		this.drivername = drivername;
		this.guiname = guiname;
		this.hardware = hardware;
	}

	/**
	 * The built-in type for an id, or null when the id is not built in and must be read from the
	 * table. Only id 0 (no echo cancellation) is built in.
	 */
	public static EchoCancelation getDefaultForTypeId(int id) {
		if (id == NONE_ID) {
			return new EchoCancelation(NONE_ID, "", "none", false);
		}
		return null;
	}

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return "EchoCancelation [id=" + id + ", drivername=" + drivername + ", guiname=" + guiname + ", hardware=" + hardware + "]";
	}
}
