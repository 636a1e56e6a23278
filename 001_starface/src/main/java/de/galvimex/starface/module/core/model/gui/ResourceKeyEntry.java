/*
 * Links a key to one property of an input object and carries a list of KeyValue entries, and
 * toString joins the key and the property name with a dot. The nested PropertyName enum maps each
 * constant to a bean property name. It then reads or writes that property through Commons
 * BeanUtils PropertyUtils and swallows every failure.
 */
package de.galvimex.starface.module.core.model.gui;

import de.galvimex.starface.tags.KeyValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;

public class ResourceKeyEntry implements Serializable
{
    public enum PropertyName
    {
        NAME, DESCRIPTION, URL("descriptionURL"), LIST_NAME("listName"), HEADER_KEY("keyName"), HEADER_VALUE("valueName");

        String propertyName;

        /**
         * The name is the lowercased constant name, so NAME gives "name" and DESCRIPTION gives
         * "description"; the other constants pass explicit camel-case names.
         */
        PropertyName()
        {
            propertyName = name().toLowerCase();
        }

        PropertyName(String propertyName)
        {
            this.propertyName = propertyName;
        }

        public String getName()
        {
            return propertyName;
        }

        /**
         * A missing property, a getter that throws, or a non-String value (through the cast) is
         * caught and gives null, so null can also mean a failure.
         */
        public String getPropertyValue(InputGUIObject inputGUIObject)
        {
            try
            {
                return (String) PropertyUtils.getSimpleProperty(inputGUIObject, propertyName);
            }
            catch (Exception e)
            {
                // Just return null
                return null;
            }
        }

        /**
         * Failures are dropped, and the caller cannot tell whether the value was written.
         */
        public void setPropertyValue(InputGUIObject inputGUIObject, Object propertyValue)
        {
            try
            {
                PropertyUtils.setSimpleProperty(inputGUIObject, propertyName, propertyValue);
            }
            catch (Exception e)
            {
                // Ignore
            }
        }
    }

    private static final long serialVersionUID = 1L;

    private String key;

    private PropertyName propertyName;
    private List<KeyValue> entries = new ArrayList<>();

    public PropertyName getPropertyName()
    {
        return propertyName;
    }

    public void setPropertyName(final PropertyName propertyName)
    {
        this.propertyName = propertyName;
    }

    public List<KeyValue> getEntries()
    {
        return entries;
    }

    public void setEntries(List<KeyValue> entries)
    {
        this.entries = entries;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(final String key)
    {
        this.key = key;
    }

    @Override
    public String toString()
    {
        // Throws NullPointerException if propertyName was never set. Example: key "label" with URL
        // gives "label.descriptionURL".
        return key + "." + propertyName.propertyName;
    }

    public void addEntry(KeyValue keyValue)
    {
        entries.add(keyValue);
    }
}
