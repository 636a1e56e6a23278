/*
 * Info text descriptor with no fields of its own that declares the OBJECT type and belongs to the
 * DESCRIPTIVE category, which reports no new variable.
 */
package de.galvimex.starface.module.core.model.gui.descriptive;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Infotext extends InputGUIDescriptor
{
    private static final long serialVersionUID = 1L;

    @Override
    public VariableType getDeclarationType()
    {
        return VariableType.OBJECT;
    }
}
