/*
 * Checkbox descriptor that declares a BOOLEAN variable and starts with VariableType.BOOLEAN_FALSE
 * as its default value.
 */
package de.galvimex.starface.module.core.model.gui.bool;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Checkbox extends InputGUIDescriptor
{
    private static final long serialVersionUID = 1L;

    public Checkbox()
    {
        // Set in the no-arg constructor, so every instance, including one built by JAXB, has this
        // default.
        setDefaultValue(VariableType.BOOLEAN_FALSE);
    }

    @Override
    public VariableType getDeclarationType()
    {
        return VariableType.BOOLEAN;
    }
}
