/*
 * Descriptor for a list of numbers that declares the LIST variable type. It holds a validation
 * pattern, a maximum length, the element strings and a list name. setListName stores the name and
 * also records it as the LIST_NAME resource key for the inherited defaultLocale. getPropertyNames
 * reports NAME, DESCRIPTION and LIST_NAME.
 */
package de.galvimex.starface.module.core.model.gui.number;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.core.model.gui.ResourceKeyEntry;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement
public class NumberList extends InputGUIDescriptor
{
    private static final long serialVersionUID = 1L;

    private String validationRegexp;
    private int maxLength;
    private List<String> elements = new ArrayList<>();
    /**
     * Starts as an empty string rather than null.
     */
    private String listName = "";
    /**
     * The three property names returned by getPropertyNames, in this order.
     */
    private ResourceKeyEntry.PropertyName[] propertyNames = new ResourceKeyEntry.PropertyName[]{ResourceKeyEntry.PropertyName.NAME, ResourceKeyEntry.PropertyName.DESCRIPTION, ResourceKeyEntry.PropertyName.LIST_NAME};

    public String getListName()
    {
        return listName;
    }

    /**
     * Use this setter rather than writing the field, so that the LIST_NAME resource key stays in
     * step with the field.
     */
    public void setListName(String listName)
    {
        this.listName = listName;
        setResourceKey(ResourceKeyEntry.PropertyName.LIST_NAME, defaultLocale, listName);
    }

    /**
     * The wrapper and the items share the name elements, so each entry appears as an elements
     * element inside an elements element.
     */
    @XmlElementWrapper(name = "elements")
    @XmlElement(name = "elements")
    public List<String> getElements()
    {
        return elements;
    }

    public void setElements(List<String> values)
    {
        elements = values;
    }

    @Override
    public VariableType getDeclarationType()
    {
        return VariableType.LIST;
    }

    public String getValidationRegexp()
    {
        return validationRegexp;
    }

    public void setValidationRegexp(String validationRegexp)
    {
        this.validationRegexp = validationRegexp;
    }

    @XmlAttribute
    public int getMaxLength()
    {
        return maxLength;
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    /**
     * Returns the internal array, not a copy, so a caller writing into it changes the result for
     * every later call.
     */
    @Override
    public ResourceKeyEntry.PropertyName[] getPropertyNames()
    {
        return propertyNames;
    }
}
