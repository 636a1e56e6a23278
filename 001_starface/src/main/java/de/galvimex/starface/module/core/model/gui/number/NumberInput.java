/*
 * Free number input descriptor that declares the NUMBER variable type. It starts with an empty
 * default value and a single-digit validation pattern, and both can be replaced through setters.
 */
package de.galvimex.starface.module.core.model.gui.number;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class NumberInput extends InputGUIDescriptor
{
    private static final long serialVersionUID = 1L;

    /**
     * The Java literal "\\d" is the regex \d, meaning one digit character.
     */
    private String validationRegexp = "\\d";
    /**
     * Stays 0 until setMaxLength is called.
     */
    private int maxLength;

    public NumberInput()
    {
        // Setting the default in the no-arg constructor gives every instance an empty string
        // rather than an unset default.
        setDefaultValue("");
    }

    public String getValidationRegexp()
    {
        return validationRegexp;
    }

    public void setValidationRegexp(String validationRegexp)
    {
        this.validationRegexp = validationRegexp;
    }

    /**
     * Get the maximum number of characters in the field.
     *
     * @return the maximum length
     */
    @XmlAttribute
    public int getMaxLength()
    {
        return maxLength;
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    @Override
    public VariableType getDeclarationType()
    {
        return VariableType.NUMBER;
    }
}
