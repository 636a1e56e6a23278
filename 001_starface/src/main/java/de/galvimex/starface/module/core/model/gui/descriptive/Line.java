/*
 * Separator line descriptor in the DESCRIPTIVE category that declares the OBJECT type.
 */
package de.galvimex.starface.module.core.model.gui.descriptive;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Line extends InputGUIDescriptor
{
    private static final long serialVersionUID = 1L;

    /**
     * Returns the simple class name, "Line", in place of the inherited GUI string.
     */
    @Override
    public String getGUIString()
    {
        return getClass().getSimpleName();
    }

    @Override
    public VariableType getDeclarationType()
    {
        return VariableType.OBJECT;
    }
}
