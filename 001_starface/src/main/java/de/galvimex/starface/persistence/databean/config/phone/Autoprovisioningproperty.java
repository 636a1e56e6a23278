/*
 * Holds a key and value for one SIP account, all three set by the constructor; toString shows each
 * field, value included, as Autoprovisioningproperty[sipaccountid=5, key=k, value=v]. equals and
 * hashCode are those of Object, so two rows with the same fields are distinct.
 */
package de.galvimex.starface.persistence.databean.config.phone;

/**
 * One row of autoprovisioningproperties: a key and its value for a SIP account. Immutable.
 */
public class Autoprovisioningproperty
{
    private final int sipaccountid;
    private final String key;
    private final String value;

    public Autoprovisioningproperty(int sipaccountid, String key, String value)
    {
        this.sipaccountid = sipaccountid;
        this.key = key;
        this.value = value;
    }

    public int getSipaccountid()
    {
        return this.sipaccountid;
    }

    public String getKey()
    {
        return this.key;
    }

    public String getValue()
    {
        return this.value;
    }

    @Override
    public String toString()
    {
        return "Autoprovisioningproperty[sipaccountid=" + this.sipaccountid + ", key=" + this.key + ", value=" + this.value + "]";
    }
}
