/*
 * Serializable value bean of a call handling service: its id, its name and a label that can be set
 * but has no getter.
 */
package de.galvimex.starface.beans;

import java.io.Serializable;
import java.util.Objects;

/**
 * The call handling service a phone number runs (its standard rule): service id and name, and the
 * label shown for it.
 */
public class CallHandlingServiceBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String label;
	private int serviceId;
	private String serviceName;

	public void setLabel(String label) {
		this.label = label;
	}

	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// getClass rather than instanceof, so a subclass instance never equals a base instance.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		CallHandlingServiceBean that = (CallHandlingServiceBean) o;
		// Equal when id, name and label all match, with nulls compared by Objects.equals; hashCode
		// uses the same three fields, which keeps the two consistent.
		return serviceId == that.serviceId && Objects.equals(label, that.label) && Objects.equals(serviceName, that.serviceName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(label, serviceId, serviceName);
	}
}
