package de.galvimex.starface.config.wire.forms;

/**
 * ISDN connection type of a line, stored as its id in lineconfiguration.connectiontype.
 */
public enum ConnectionType {
	POINT_TO_POINT(1),
	POINT_TO_MULTIPOINT(2);

	private final int id;

	ConnectionType(int id) {
		this.id = id;
	}

	/**
	 * Null for an id that is no ISDN connection type, e.g. 0 for provider lines.
	 */
	public static ConnectionType forId(int id) {
		for (ConnectionType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		return null;
	}
}
