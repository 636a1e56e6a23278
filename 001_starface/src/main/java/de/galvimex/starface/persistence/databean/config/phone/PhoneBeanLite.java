package de.galvimex.starface.persistence.databean.config.phone;

import java.io.Serializable;
import java.util.Objects;

/**
 * A telephone (row of telephone) by id and name, e.g. "SIP/17.Office". equals and hashCode cover
 * both fields and accept subclasses, so PhoneBean builds on them.
 */
public class PhoneBeanLite implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * -1 until set. Id 0 is the placeholder phone "SIP/default" of local groups.
     */
    private int id = -1;
    private String name;

    public int getId()
    {
        return this.id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof PhoneBeanLite))
            return false;
        PhoneBeanLite p = (PhoneBeanLite) o;
        return this.id == p.id && Objects.equals(this.name, p.name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.id, this.name);
    }
}
