/*
 * Date-time input descriptor that adds no state of its own, only declares the DATE_TIME variable
 * type and fixes its XML root element name as DateTimeInput.
 */
package de.galvimex.starface.module.core.model.gui.date;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DateTimeInput")
public class DateTimeInput extends InputGUIDescriptor
{
    private static final long serialVersionUID = 1L;

    @Override
    public VariableType getDeclarationType()
    {
        return VariableType.DATE_TIME;
    }
}
