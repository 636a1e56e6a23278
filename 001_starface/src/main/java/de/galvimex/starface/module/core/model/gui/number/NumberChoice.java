/*
 * Descriptor for choosing a number from a list of strings, declaring the NUMBER variable type. It
 * holds a validation pattern, a maximum length, the choices and the index of the default
 * selection, all through plain accessors, and none of the setters validates its input.
 */
package de.galvimex.starface.module.core.model.gui.number;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement
public class NumberChoice extends InputGUIDescriptor
{
    private static final long serialVersionUID = 1L;

    /**
     * Starts as null, unlike NumberInput, which starts with a digit pattern.
     */
    private String validationRegexp;
    private int maxLength;
    /**
     * The JAXB annotations on getChoices map this list to a choices element wrapping one choice
     * element per entry.
     */
    private List<String> choices = new ArrayList<>();
    /**
     * An index into choices that defaults to 0, and nothing here ties it to the size of choices.
     */
    private int defaultSelection;

    @XmlElementWrapper(name = "choices")
    @XmlElement(name = "choice")
    public List<String> getChoices()
    {
        return choices;
    }

    public void setChoices(List<String> values)
    {
        // Stores the caller's list reference, so later changes to that list show up here.
        choices = values;
    }

    @Override
    public VariableType getDeclarationType()
    {
        return VariableType.NUMBER;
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

    public int getDefaultSelection()
    {
        return defaultSelection;
    }

    public void setDefaultSelection(int defaultSelection)
    {
        this.defaultSelection = defaultSelection;
    }
}
