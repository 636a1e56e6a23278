/*
 * Adds an instance id and an entry point id, both starting as empty strings, and an int service id
 * starting at 0 to PhoneNumberBeanLite. It has only plain getters and setters, and the fields are
 * package-private.
 */
package de.galvimex.starface.persistence.databean.core;

/**
 * This bean is used to transfer the instance number between XML Facade and 
 * Webinterface
 * 
 *
 */
public class InstanceNumberBean extends PhoneNumberBeanLite {
	
	private static final long serialVersionUID = 3834595093124309304L;
	
	String instanceId = "";
	String entrypointId = "";
	int serviceid;

	public int getServiceid() {
		return serviceid;
	}
	public void setServiceid(int serviceid) {
		this.serviceid = serviceid;
	}
	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	public String getEntrypointId() {
		return entrypointId;
	}
	public void setEntrypointId(String entrypointId) {
		this.entrypointId = entrypointId;
	}

}
