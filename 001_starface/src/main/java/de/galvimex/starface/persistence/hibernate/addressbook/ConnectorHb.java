/*
 * Holds one address book source's settings and its two child collections: folder permission
 * settings and address book blocks. Getters and setters read and replace each field directly, with
 * no checks and no copying. The connector keeps no other state and needs no order of calls.
 */
package de.galvimex.starface.persistence.hibernate.addressbook;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * An address book source: the internal address book ("intern") or an LDAP directory ("ldap").
 * The LDAP fields (host, port, user, password) are used only by "ldap" connectors; basefolder is
 * the search base there.
 */
public class ConnectorHb implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts at 0, not -1, because it has no initializer.
	 */
	private int id;
	private String connectortype;
	private boolean systemdefault;
	private String basefolder;
	private String idKey;
	private String host;
	private int port;
	private String user;
	private String password;
	/**
	 * Both sets start empty, so their getters return a set and not null until a setter passes
	 * null. AddressbooksettingHb does not override equals, so this HashSet tells settings apart by
	 * identity, and two settings with the same path are both kept.
	 */
	private Set<AddressbooksettingHb> addressbooksettings = new HashSet<>(0);
	private Set<AddressbookblockHb> addressbookblocks = new HashSet<>(0);

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getConnectortype() {
		return connectortype;
	}

	public void setConnectortype(String connectortype) {
		this.connectortype = connectortype;
	}

	public boolean isSystemdefault() {
		return systemdefault;
	}

	public void setSystemdefault(boolean systemdefault) {
		this.systemdefault = systemdefault;
	}

	public String getBasefolder() {
		return basefolder;
	}

	public void setBasefolder(String basefolder) {
		this.basefolder = basefolder;
	}

	public String getIdKey() {
		return idKey;
	}

	public void setIdKey(String idKey) {
		this.idKey = idKey;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns the live set, so adding to it changes this connector.
	 */
	public Set<AddressbooksettingHb> getAddressbooksettings() {
		return addressbooksettings;
	}

	/**
	 * Stores the given set itself, not a copy.
	 */
	public void setAddressbooksettings(Set<AddressbooksettingHb> addressbooksettings) {
		this.addressbooksettings = addressbooksettings;
	}

	public Set<AddressbookblockHb> getAddressbookblocks() {
		return addressbookblocks;
	}

	public void setAddressbookblocks(Set<AddressbookblockHb> addressbookblocks) {
		this.addressbookblocks = addressbookblocks;
	}
}
