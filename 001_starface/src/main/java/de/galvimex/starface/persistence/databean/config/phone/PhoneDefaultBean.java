package de.galvimex.starface.persistence.databean.config.phone;

/**
 * A phone model (row of phonedefaultsip) by id and name, with its editable flag and its
 * provisioning XML. sip marks a SIP model; every row of phonedefaultsip is one.
 */
public class PhoneDefaultBean
{
    private int id = -1;
    private String name;
    private boolean editable;
    private String configXML;
    private boolean sip;

    public void setId(int id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    public void setConfigXML(String configXML)
    {
        this.configXML = configXML;
    }

    public void setSip(boolean sip)
    {
        this.sip = sip;
    }
}
