/*
 * Groups the GUI input component classes into categories. Each category has a description string,
 * a flag saying whether its components create a variable, and its component classes. getType goes
 * back from a component class to its category by scanning the categories in declaration order. The
 * constructor parameter createsVariable is stored in usesVariable and read back by
 * createsNewVariable.
 */
package de.galvimex.starface.module.core.model.gui;

import de.galvimex.starface.module.core.model.gui.bool.Checkbox;
import de.galvimex.starface.module.core.model.gui.date.DateTimeInput;
import de.galvimex.starface.module.core.model.gui.descriptive.Headline;
import de.galvimex.starface.module.core.model.gui.descriptive.Infotext;
import de.galvimex.starface.module.core.model.gui.descriptive.Line;
import de.galvimex.starface.module.core.model.gui.number.NumberChoice;
import de.galvimex.starface.module.core.model.gui.number.NumberInput;
import de.galvimex.starface.module.core.model.gui.number.NumberList;
import de.galvimex.starface.module.core.model.gui.resource.KeyValueMap;
import de.galvimex.starface.module.core.model.gui.resource.UploadFileInput;
import de.galvimex.starface.module.core.model.gui.starface.GroupSelection;
import de.galvimex.starface.module.core.model.gui.starface.UserSelection;
import de.galvimex.starface.module.core.model.gui.text.PasswordInput;
import de.galvimex.starface.module.core.model.gui.text.TextChoice;
import de.galvimex.starface.module.core.model.gui.text.TextInput;
import de.galvimex.starface.module.core.model.gui.text.TextList;
import de.galvimex.starface.module.core.model.gui.timer.TimerSettingsInput;

public enum InputGUIType
{
    /**
     * DESCRIPTIVE is the only constant given false, so Headline, Infotext and Line are the only
     * components whose category reports no new variable.
     */
    DESCRIPTIVE("de.galvimex.starface.modules.gui.type.descriptive", false, Headline.class, Infotext.class, Line.class),
    TEXT("de.galvimex.starface.modules.gui.type.text", true, TextInput.class, TextChoice.class, TextList.class, PasswordInput.class),
    NUMBER("de.galvimex.starface.modules.gui.type.number", true, NumberInput.class, NumberChoice.class, NumberList.class),
    BOOLEAN("de.galvimex.starface.modules.gui.type.boolean", true, Checkbox.class),
    TIMER("de.galvimex.starface.modules.gui.type.timer", true, TimerSettingsInput.class),
    DATETIME("de.galvimex.starface.modules.gui.type.dateTime", true, DateTimeInput.class),
    RESOURCE("de.galvimex.starface.modules.gui.type.resource", true, UploadFileInput.class, KeyValueMap.class),
    STARFACE("de.galvimex.starface.modules.gui.type.starface", true, UserSelection.class, GroupSelection.class);

    /**
     * getComponents hands out this array itself rather than a copy, so writing into it changes
     * what getType finds for every later caller.
     */
    private final Class<? extends InputGUIDescriptor>[] components;
    private final String description;
    private final boolean usesVariable;

    /**
     * The annotation is allowed because enum constructors are private, and the varargs array is
     * only stored, never written with other types.
     */
    @SafeVarargs
    private InputGUIType(String description, boolean createsVariable, Class<? extends InputGUIDescriptor>... components)
    {
        this.description = description;
        this.components = components;
        this.usesVariable = createsVariable;
    }

    /**
     * Scans linearly and compares classes with equals, so a subclass of a listed component returns
     * null. Example: for TextChoice.class the scan passes DESCRIPTIVE's three classes and then
     * returns TEXT.
     */
    public static InputGUIType getType(Class<? extends InputGUIDescriptor> clazz)
    {
        for (InputGUIType type : values())
            for (Class<?> c : type.getComponents())
                if (c.equals(clazz))
                    return type;
        return null;
    }

    /**
     * Returns the constant name, such as "NUMBER", not the description string.
     */
    public String getName()
    {
        return name();
    }

    public String getDescription()
    {
        return description;
    }

    public Class<? extends InputGUIDescriptor>[] getComponents()
    {
        return components;
    }

    public boolean createsNewVariable()
    {
        return usesVariable;
    }
}
