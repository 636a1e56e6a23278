/*
 * Holds one forwarding-target record keyed by id, accountid and telephoneid, with an external
 * number, a call delay, three flags and a list of TimeFrame entries. Callers fill it through the
 * setters or addTimeFrame and read it back through the getters, and no value is validated. equals
 * and hashCode both cover all nine instance fields, so two beans with the same data match in
 * hash-based collections. The TimeFrame list takes part element by element and in order.
 */
package de.galvimex.starface.persistence.databean.config.phone;

import de.galvimex.starface.persistence.databean.config.routing.TimeFrame;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FMCBean implements Serializable
{
    private static final long serialVersionUID = 7641366088167047545L;
    
    private int               id               = 0;
    private int               accountid        = 0;
    private int               telephoneid      = 0;
    /**
     * Starts as an empty string rather than null, though equals and hashCode still accept null if
     * a setter stores it.
     */
    private String            externnumber     = "";
    private int               calldelay        = 0;
    private boolean           usevoicemailcheck   = false;
    private boolean           usespecifiedperiod  = false;
    /**
     * A new bean starts active, while both optional checks start switched off.
     */
    private boolean           active              = true;
    
    /**
     * Created empty so that addTimeFrame works on a fresh bean; after setTimeFrames(null),
     * addTimeFrame would throw NullPointerException.
     */
    private List<TimeFrame>   timeFrames        = new ArrayList<TimeFrame>();
    
    public int getId()
    {
        return id;
    }
    
    public void setId(int id)
    {
        this.id = id;
    }
    
    public int getAccountid()
    {
        return accountid;
    }
    
    public void setAccountid(int accountid)
    {
        this.accountid = accountid;
    }
    
    public int getTelephoneid()
    {
        return telephoneid;
    }
    
    public void setTelephoneid(int telephoneid)
    {
        this.telephoneid = telephoneid;
    }
    
    public String getExternnumber()
    {
        return externnumber;
    }
    
    public void setExternnumber(String externnumber)
    {
        this.externnumber = externnumber;
    }
    
    public int getCalldelay()
    {
        return calldelay;
    }
    
    public void setCalldelay(int calldelay)
    {
        this.calldelay = calldelay;
    }
    
    public boolean isUsevoicemailcheck()
    {
        return usevoicemailcheck;
    }
    
    public void setUsevoicemailcheck(boolean usevoicemailcheck)
    {
        this.usevoicemailcheck = usevoicemailcheck;
    }
    
    public boolean isUsespecifiedperiod()
    {
        return usespecifiedperiod;
    }
    
    public void setUsespecifiedperiod(boolean usespecifiedperiod)
    {
        this.usespecifiedperiod = usespecifiedperiod;
    }
    
    public boolean isActive()
    {
        return active;
    }
    
    public void setActive(boolean active)
    {
        this.active = active;
    }
    
    /**
     * Returns the live list rather than a copy, so a caller's changes alter this bean's equality
     * and hash code.
     */
    public List<TimeFrame> getTimeFrames()
    {
        return timeFrames;
    }
    
    public void addTimeFrame(TimeFrame timeFrame)
    {
        timeFrames.add(timeFrame);
    }
    
    public void setTimeFrames(List<TimeFrame> timeFrames)
    {
        this.timeFrames = timeFrames;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + accountid;
        // Booleans map to 1231 or 1237, the same values Boolean.hashCode uses, so true and false
        // contribute different amounts.
        result = prime * result + (active ? 1231 : 1237);
        result = prime * result + calldelay;
        result = prime * result + ((externnumber == null) ? 0 : externnumber.hashCode());
        result = prime * result + id;
        result = prime * result + telephoneid;
        // List.hashCode combines each TimeFrame hash in list order, so the same frames in a
        // different order usually hash differently.
        result = prime * result + ((timeFrames == null) ? 0 : timeFrames.hashCode());
        result = prime * result + (usespecifiedperiod ? 1231 : 1237);
        result = prime * result + (usevoicemailcheck ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class test means a subclass instance never equals an FMCBean, which keeps
        // equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        FMCBean other = (FMCBean) obj;
        if (accountid != other.accountid)
            return false;
        if (active != other.active)
            return false;
        if (calldelay != other.calldelay)
            return false;
        if (externnumber == null)
        {
            if (other.externnumber != null)
                return false;
        }
        else
            if (!externnumber.equals(other.externnumber))
                return false;
        if (id != other.id)
            return false;
        if (telephoneid != other.telephoneid)
            return false;
        if (timeFrames == null)
        {
            if (other.timeFrames != null)
                return false;
        }
        else
            if (!timeFrames.equals(other.timeFrames))
                return false;
        if (usespecifiedperiod != other.usespecifiedperiod)
            return false;
        if (usevoicemailcheck != other.usevoicemailcheck)
            return false;
        return true;
    }
    
}
