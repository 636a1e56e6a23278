package de.galvimex.starface.persistence.connector.addressbook;

import java.io.Serializable;
import java.util.UUID;

/**
 * Base of the address book layout entities. Each object gets a random uuid when it is created, so
 * the elements of a layout can be found by uuid before they have a database id.
 */
public class UniqueObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private String uuid = UUID.randomUUID().toString();

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
