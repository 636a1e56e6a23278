/*
 * Extends UserData with the user's internal and external lines, a phone, a permission set, lists
 * of internal and external numbers and a do-not-disturb flag. Admin status is not stored on its
 * own: it is read from and written to the permission set as Permission.ADMINISTRATION. The two
 * license checks compare the inherited license type with one constant each. equals and hashCode
 * add permissions, phone and both lines to the superclass result, while the number lists and dnd
 * take no part. clone deep-copies through serialization.
 */
package de.galvimex.starface.persistence.databean.core;

import de.starface.bo.license.UserLicenseType;
import de.galvimex.starface.persistence.databean.config.phone.PhoneBeanLite;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.SerializationUtils;

public class ExtendedUserData extends UserData {
    
    private static final long serialVersionUID = 3545793291053709364L;
    private PhoneNumberBeanLite intPhoneNumber;
    private PhoneNumberBeanLite extPhoneNumber;
    private PhoneBeanLite phone;
    /**
     * Starts as an empty HashSet. After setPermissions(null), isAdmin, setAdmin and equals throw
     * NullPointerException, while hashCode skips the field.
     */
    private Set<Permission> permissions = new HashSet<Permission>();

    /**
     * Both lists start null and are not used in equals, hashCode or toString.
     */
    private List<PhoneNumberBean> internalNumbers;
    private List<PhoneNumberBean> externalNumbers;

    private boolean dnd;

    public ExtendedUserData() {
        super();
    }

    /**
     * External line of the user. <code>null</code> if not set.
     * 
     * @return PhoneNumberBeanLite
     */
    public PhoneNumberBeanLite getExtPhoneNumber() {
        return extPhoneNumber;
    }

    public void setExtPhoneNumber(PhoneNumberBeanLite extPhoneNumber) {
        this.extPhoneNumber = extPhoneNumber;
    }

    /**
     * Internal line of the user. <code>null</code> if not set.
     * 
     * @return PhoneNumberBeanLite
     */
    public PhoneNumberBeanLite getIntPhoneNumber() {
        return intPhoneNumber;
    }

    public void setIntPhoneNumber(PhoneNumberBeanLite intPhoneNumber) {
        this.intPhoneNumber = intPhoneNumber;
    }

    public PhoneBeanLite getPhone() {
        return phone;
    }

    public void setPhone(PhoneBeanLite phone) {
        this.phone = phone;
    }

    @Override
    public ExtendedUserData clone() {
        return SerializationUtils.clone(this);
    }

    /**
     * Returns the live set, so adding or removing ADMINISTRATION here changes what isAdmin
     * reports.
     */
    public Set<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<Permission> permissions) {
        this.permissions = permissions;
    }

    public boolean isDnd() {
        return dnd;
    }

    public void setDnd(boolean dnd) {
        this.dnd = dnd;
    }
    
    public boolean isAdmin() {
        return this.permissions.contains(Permission.ADMINISTRATION);
    }
    
    /**
     * Set add and remove do nothing if the element is already present or absent, so repeated calls
     * leave a single entry or none.
     */
    public void setAdmin(boolean admin) {
        if(admin) {
            this.permissions.add(Permission.ADMINISTRATION);
        } else {
            this.permissions.remove(Permission.ADMINISTRATION);
        }
    }
    
    public List<PhoneNumberBean> getInternalNumbers() {
        return internalNumbers;
    }

    public void setInternalNumbers(List<PhoneNumberBean> internalNumbers) {
        this.internalNumbers = internalNumbers;
    }

    public List<PhoneNumberBean> getExternalNumbers() {
        return externalNumbers;
    }

    public void setExternalNumbers(List<PhoneNumberBean> externalNumbers) {
        this.externalNumbers = externalNumbers;
    }

    /**
     * If the license type matches neither constant, this method and isUserLicense both return
     * false.
     */
    public boolean isLightLicense() {
        return getLicenseType() == UserLicenseType.USERLIGHT;
    }

    public boolean isUserLicense() {
        return getLicenseType() == UserLicenseType.USER;
    }

    @Override
    public boolean equals(Object o) {
        // Both the type check and super.equals must pass before the subclass fields are compared.
        // Null-safe checks treat two null phones or lines as equal.
        if (o instanceof ExtendedUserData && super.equals(o)) {
            ExtendedUserData eud = (ExtendedUserData) o;
            return permissions.equals(eud.permissions)
                    && (phone == null ? eud.phone == null
                            : phone.equals(eud.phone))
                    && (intPhoneNumber == null ? eud.intPhoneNumber == null
                            : intPhoneNumber.equals(eud.intPhoneNumber))
                    && (extPhoneNumber == null ? eud.extPhoneNumber == null
                            : extPhoneNumber.equals(eud.extPhoneNumber));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Adds the hash of each non-null field to the superclass hash; a null field adds 0. Only
        // fields that equals compares are used, so equal objects get equal codes.
        int hc = super.hashCode();
        if (permissions != null) {
            hc += permissions.hashCode();
        }
        if (phone != null) {
            hc += phone.hashCode();
        }
        if (intPhoneNumber != null) {
            hc += intPhoneNumber.hashCode();
        }
        if (extPhoneNumber != null) {
            hc += extPhoneNumber.hashCode();
        }
        return hc;
    }

    @Override
    public String toString() {
        // Appends to the superclass text, and prints a line's number only when that line is set.
        StringBuilder gummi = new StringBuilder(super.toString());
        gummi.append("ExtendedUserData:");
        if (intPhoneNumber != null) {
            gummi.append("\nintPhoneNumber=" + intPhoneNumber.getPhoneNumber());
        }
        if (extPhoneNumber != null) {
            gummi.append("\nextPhoneNumber=" + extPhoneNumber.getPhoneNumber());
        }
        gummi.append("\nphone=" + phone + "\npermissions=" + permissions);
        return gummi.toString();

    }

}
