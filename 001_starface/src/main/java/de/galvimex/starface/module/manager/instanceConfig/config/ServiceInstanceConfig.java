/*
 * Extends the default instance config with three lists of number beans: service numbers, plus
 * external and internal phone numbers. Equality and hashing add only serviceNumbers to the name,
 * description and instanceId that DefaultInstanceConfig compares. Two configs differing only in
 * exNumbers or inNumbers are therefore equal. clone() serializes the whole object, so the copy
 * gets its own lists.
 */
package de.galvimex.starface.module.manager.instanceConfig.config;

import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.persistence.databean.core.InstanceNumberBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

public class ServiceInstanceConfig extends DefaultInstanceConfig {

    private static final long serialVersionUID = -6431279288614906984L;

    /**
     * Non-transient, so all three lists go through clone(); SerializationUtils.clone fails unless
     * their element beans are serializable.
     */
    private List<InstanceNumberBean> serviceNumbers = new LinkedList<InstanceNumberBean>();
    private List<PhoneNumberBeanLite> exNumbers = new LinkedList<PhoneNumberBeanLite>();
    private List<PhoneNumberBeanLite> inNumbers = new LinkedList<PhoneNumberBeanLite>();

    public ServiceInstanceConfig(final Module module) {
        super(module);
    }

    public final List<PhoneNumberBeanLite> getExNumbers() {
        return exNumbers;
    }

    /**
     * Stores the caller's list without copying; the same holds for the other two setters.
     */
    public final void setExNumbers(List<PhoneNumberBeanLite> exNumbers) {
        this.exNumbers = exNumbers;
    }

    public final List<PhoneNumberBeanLite> getInNumbers() {
        return inNumbers;
    }

    public final void setInNumbers(List<PhoneNumberBeanLite> inNumbers) {
        this.inNumbers = inNumbers;
    }

    public List<InstanceNumberBean> getServiceNumbers() {
        return serviceNumbers;
    }

    public void setServiceNumbers(List<InstanceNumberBean> serviceNumbers) {
        this.serviceNumbers = serviceNumbers;
    }
    
    @Override
    public ServiceInstanceConfig clone() {
        return SerializationUtils.clone(this);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((serviceNumbers == null) ? 0 : serviceNumbers.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        // Exact class match, so a subclass with the same values is not equal.
        if (getClass() != obj.getClass()) return false;
        ServiceInstanceConfig other = (ServiceInstanceConfig) obj;
        if (serviceNumbers == null) {
            if (other.serviceNumbers != null) return false;
        } else if (!serviceNumbers.equals(other.serviceNumbers)) return false;
        return true;
    }

}
