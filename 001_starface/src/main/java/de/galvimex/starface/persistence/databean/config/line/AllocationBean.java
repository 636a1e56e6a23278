/*
 * Holds one slot allocation: its id, the line configuration it is assigned to, a numeric state, a
 * mode string and disabled and usable flags. resetAllocation frees the slot again by restoring the
 * -1 marker. Equality and hashing rely on the id and the assigned line configuration alone. The
 * bean is Serializable, so it can be copied or stored along with objects that hold it.
 */
package de.galvimex.starface.persistence.databean.config.line;

import java.io.Serializable;

public class AllocationBean implements Serializable {

    private static final long serialVersionUID = -6074704673991027693L;

    private int					id;

    // -1 means free slot
    private int					lineconfigurationid					= -1;
    private int					state;
    private String				mode								= "";
    private boolean				disabled;
    private boolean				usable								= true;

    public AllocationBean() {
        super();
    }

    /**
     * Only the assignment is cleared; state, mode, disabled and usable keep their current values.
     */
    public void resetAllocation() {
        this.lineconfigurationid = -1;
    }

    public boolean isDisabled() {
        return this.disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * @return the id
     */
    public int getId() {
        return this.id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the state
     */
    public int getState() {
        return this.state;
    }

    /**
     * @param state the state to set
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * @return the lineconfigurationid
     */
    public int getLineconfigurationid() {
        return this.lineconfigurationid;
    }

    /**
     * @param lineconfigurationid the lineconfigurationid to set
     */
    public void setLineconfigurationid(int lineconfigurationid) {
        this.lineconfigurationid = lineconfigurationid;
    }

    /**
     * @return the mode
     */
    public String getMode() {
        return this.mode;
    }

    /**
     * @param mode the mode to set
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    public boolean isUsable() {
        return this.usable;
    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }


    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AllocationBean)) {
            return false;
        }
        AllocationBean ab = (AllocationBean) obj;
        // State, mode and both flags are ignored, so a bean that differs from another only in
        // those still counts as equal, for example in a list's contains or equals.
        return this.id == ab.id && this.lineconfigurationid == ab.lineconfigurationid;
    }


    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal beans always share a hash; for
        // example, id 2 on a free slot gives 31 * 2 + (-1) = 61.
        return 31 * this.id + this.lineconfigurationid;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("## Allocation id: ").append(this.id);
        sb.append("\n");
        sb.append("lineconfigurationid: ").append(this.lineconfigurationid);
        sb.append("\n");
        sb.append("state: ").append(this.state);
        sb.append("\n");
        sb.append("mode: ").append(this.mode);
        sb.append("\n");
        sb.append("disabled: ").append(this.disabled);
        sb.append("\n");
        sb.append("usable: ").append(this.usable);
        // Fields are separated by newlines, but no newline follows the last one.
        return sb.toString();
    }

}
