/*
 * Records two flags, one for phone assignment changes and one for phone number assignment changes,
 * and can report whether either is set.
 */
package de.galvimex.starface.persistence.connector.changescontainer;

public class PhoneOrNumberAssignmentsChangedContainer {

    private boolean phoneAssignmentChanged = false;
    private boolean phoneNumberAssignmentChanged = false;

    public boolean hasPhoneAssignmentChanged() {
        return phoneAssignmentChanged;
    }

    /**
     * Takes no argument and only ever sets true, so once a flag is marked it cannot be cleared on
     * this instance.
     */
    public void setPhoneAssignmentChanged() {
        this.phoneAssignmentChanged = true;
    }

    public boolean hasPhoneNumberAssignmentChanged() {
        return phoneNumberAssignmentChanged;
    }

    public void setPhoneNumberAssignmentChanged() {
        this.phoneNumberAssignmentChanged = true;
    }

    public boolean hasSomethingChanged() {
        return phoneAssignmentChanged || phoneNumberAssignmentChanged;
    }
}
