package de.galvimex.starface.persistence.hibernate.addressbook;

import java.io.Serializable;

/**
 * The permissions of one folder of an address book connector. The folder is named by its path
 * (a folder name of the internal book, or a search base DN for LDAP).
 */
public class AddressbooksettingHb implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private ConnectorHb connector;
	private String path;
	private boolean writepermission;
	private boolean deletepermission;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public ConnectorHb getConnector() {
		return connector;
	}

	public void setConnector(ConnectorHb connector) {
		this.connector = connector;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean getWritepermission() {
		return writepermission;
	}

	public void setWritepermission(boolean writepermission) {
		this.writepermission = writepermission;
	}

	public boolean isDeletepermission() {
		return deletepermission;
	}

	public void setDeletepermission(boolean deletepermission) {
		this.deletepermission = deletepermission;
	}
}
