/*
 * Extends PhoneBeanLite with the PhoneNumberBean entries of one phone, plus an account id and
 * primary, display and deletion flags. isActive and isBetweenStatus look only at numbers flagged
 * for ringing, while setNumbersActive switches every number at once. equals first defers to the
 * parent check and then compares the account id, the primary flag and the number list.
 */
package de.galvimex.starface.persistence.databean.config.phone;

import de.galvimex.starface.persistence.databean.core.PhoneNumberBean;

import java.util.LinkedList;
import java.util.List;

public class PhoneBean extends PhoneBeanLite
{
    
    private static final long   serialVersionUID           = -2426913835333512153L;

    public enum PhoneType
    {
        FMC, SIP;
    }

    
    /**
     * A shared zero-length array handed to toArray, which then allocates a new array of exactly
     * the list's size.
     */
    private static final PhoneNumberBean[]            EMPTY_PHONE_NUMBER_BEAN_ARRAY = new PhoneNumberBean[0];

    
    private List<PhoneNumberBean>     numberList            = new LinkedList<>();
    private boolean             primary;
    private int                 accountId             = -1;
    private boolean             displayExtended;
    private boolean             deletable             = true;
    
    public PhoneBean()
    {
    }
    
    /**
     * True when some, but not all, ringing numbers are active, and numbers not flagged for ringing
     * are left out of both counts. Example: take four numbers, one not for ringing, with two of
     * the other three active. That gives goal 2 and 4 - 1 = 3, so 2 < 3 returns true. With all
     * three active it becomes 3 < 3, which is false. An empty list gives false.
     */
    public boolean isBetweenStatus()
    {
        int goal = 0;
        int ignore = 0;
        for (PhoneNumberBean number : this.numberList)
        {
            if (!number.getNumberIsForRinging())
            {
                ignore++;
                continue;
            }
            if (number.isActive())
            {
                goal++;
            }
        }
        return (goal > 0) && (goal < (this.numberList.size() - ignore));
    }
    
    public PhoneNumberBean[] getNumber()
    {
        return this.numberList.toArray(EMPTY_PHONE_NUMBER_BEAN_ARRAY);
    }
    
    
    /**
     * Returns the live list rather than a copy, and the iterating methods in this class expect it
     * to be non-null.
     */
    public List<PhoneNumberBean> getNumberList()
    {
        return this.numberList;
    }
    
    
    public void setNumberList(List<PhoneNumberBean> numberList)
    {
        this.numberList = numberList;
    }
    
    public void addPhonenumberBean(PhoneNumberBean phoneNumberBean)
    {
        this.numberList.add(phoneNumberBean);
    }
    
    public boolean isPrimary()
    {
        return this.primary;
    }
    
    public void setPrimary(boolean primary)
    {
        this.primary = primary;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (o == null)
            return false;
        // The parent check runs first; an object that passes it but is not a PhoneBean is judged
        // equal on that check alone.
        if (!super.equals(o))
            return false;
        if (o instanceof PhoneBean)
        {
            PhoneBean p = (PhoneBean) o;
            if (this.accountId != p.accountId)
                return false;
            if (this.primary != p.primary)
                return false;
            
            // Two null lists count as equal, and one null with one set counts as different.
            if ((this.numberList == null) && (p.numberList != null))
                return false;
            if ((this.numberList != null) && (p.numberList == null))
                return false;
            
            if ((this.numberList != null) && (p.numberList != null))
            {
                if (!this.numberList.equals(p.numberList))
                    return false;
            }
            
        }
        
        return true;
    }
    
    /**
     * @return the accountId
     */
    public int getAccountId()
    {
        return this.accountId;
    }
    
    /**
     * @param accountId the accountId to set
     */
    public void setAccountId(int accountId)
    {
        this.accountId = accountId;
    }
    
    /**
     * A single number that is both active and for ringing makes the phone active; an empty list
     * gives false.
     */
    public boolean isActive()
    {
        for (PhoneNumberBean number : this.numberList)
        {
            if (number.isActive() && number.getNumberIsForRinging())
                return true;
        }
        return false;
    }
    
    /**
     * @return the displayExtended
     */
    public boolean isDisplayExtended()
    {
        return this.displayExtended;
    }
    
    /**
     * Also switches numbers that are not for ringing, even though isActive and isBetweenStatus
     * ignore those.
     */
    public void setNumbersActive(boolean active)
    {
        for (PhoneNumberBean number : this.numberList)
        {
            number.setActive(active);
        }
    }
    
    /**
     * @param displayExtended the displayExtended to set
     */
    public void setDisplayExtended(boolean displayExtended)
    {
        this.displayExtended = displayExtended;
    }
    
    /**
     * @return the deletable
     */
    public boolean getDeletable()
    {
        return this.deletable;
    }
    
    /**
     * @param deletable the deletable to set
     */
    public void setDeletable(boolean deletable)
    {
        this.deletable = deletable;
    }

    
    /**
     * Tests whether the inherited name starts with the text of the enum constant FMC; a null name
     * yields false.
     */
    public boolean isFMC()
    {
        return getName() != null && getName().startsWith(PhoneType.FMC.name());
    }
}
