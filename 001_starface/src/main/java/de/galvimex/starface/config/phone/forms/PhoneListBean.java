package de.galvimex.starface.config.phone.forms;

import de.galvimex.starface.persistence.databean.config.phone.Autoprovisioningproperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A phone as the phone list shows it: the phone config and SIP account data, its online and
 * provisioning state and the users assigned to it.
 */
public class PhoneListBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String sipname;
	private String ip;
	private String mac;
	private String ipui;
	private String firmware;
	private String serverAddress;
	private int phoneTypeId;
	private boolean suspended;
	private boolean online;
	/**
	 * The open SIP credentials provisioning window of the phone's account, or null.
	 */
	private Autoprovisioningproperty provisioningStatus;
	private List<SnomUserListBean> userList = new ArrayList<>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSipname() {
		return sipname;
	}

	public void setSipname(String sipname) {
		this.sipname = sipname;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getIpui() {
		return ipui;
	}

	public void setIpui(String ipui) {
		this.ipui = ipui;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public int getPhoneTypeId() {
		return phoneTypeId;
	}

	public void setPhoneTypeId(int phoneTypeId) {
		this.phoneTypeId = phoneTypeId;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public void setProvisioningStatus(Autoprovisioningproperty provisioningStatus) {
		this.provisioningStatus = provisioningStatus;
	}

	public void setUserList(List<SnomUserListBean> userList) {
		this.userList = userList;
	}

	public boolean getOnline() {
		return online;
	}

	/**
	 * Adds to the user list. A list set through setUserList must be modifiable for this.
	 */
	public void addUser(String familyName, String firstName, int accountId) {
		userList.add(new SnomUserListBean(familyName, firstName, accountId));
	}
}
