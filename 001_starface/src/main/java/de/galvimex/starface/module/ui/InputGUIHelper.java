/*
 * Maps each GUI input descriptor class to four UI strings: a tiles template key, a property key, a
 * short English description and a longer English help text. Each static method builds its own
 * class-to-string HashMap on every call, looks up the given class by exact match and returns a
 * fixed fallback string when the class is not listed. The methods share no state, so they may be
 * called in any order.
 */
package de.galvimex.starface.module.ui;

import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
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

import java.util.HashMap;
import java.util.Map;

public class InputGUIHelper {

    /**
     * Returns the tiles template key used to render a descriptor of the given class. Several
     * classes share a template: NumberInput and TextInput both give
     * moduleManager.config.simpleInput, the two choice classes share selectByIndex, the two list
     * classes share multiValue, and UserSelection and GroupSelection share account.
     */
    public static String getTilesTemplate(Class<? extends InputGUIDescriptor> clazz) {

        // The map is rebuilt on each call. A new descriptor type needs a put here and in each of
        // the three sibling methods, or it gets that method's fallback.
        Map<Class<? extends InputGUIDescriptor>, String> keys = new HashMap<Class<? extends InputGUIDescriptor>, String>();
        keys.put(Headline.class, "moduleManager.config.headline");
        keys.put(Infotext.class, "moduleManager.config.infotext");
        keys.put(Line.class, "moduleManager.config.line");
        keys.put(NumberInput.class, "moduleManager.config.simpleInput");
        keys.put(NumberChoice.class, "moduleManager.config.selectByIndex");
        keys.put(NumberList.class, "moduleManager.config.multiValue");
        keys.put(PasswordInput.class, "moduleManager.config.passwordInput");
        keys.put(TextInput.class, "moduleManager.config.simpleInput");
        keys.put(TextChoice.class, "moduleManager.config.selectByIndex");
        keys.put(TextList.class, "moduleManager.config.multiValue");
        keys.put(Checkbox.class, "moduleManager.config.checkbox");
        keys.put(KeyValueMap.class, "moduleManager.config.multiKeyValue");
        keys.put(UploadFileInput.class, "moduleManager.config.fileUpload");
        keys.put(TimerSettingsInput.class, "moduleManager.config.timerSettings");
        keys.put(UserSelection.class, "moduleManager.config.account");
        keys.put(GroupSelection.class, "moduleManager.config.account");
        keys.put(DateTimeInput.class, "moduleManager.config.dateTime");
        keys.put(PasswordInput.class, "moduleManager.config.passwordInput");

        // The lookup uses Class equality, so a subclass of a listed descriptor does not match its
        // parent's entry and gets the fallback. A null class also gets null from HashMap.get and
        // so the fallback.
        String key = keys.get(clazz);
        if (key == null) {
            // Unlisted classes get the empty template key instead of null, so callers always
            // receive a key to render.
            return "moduleManager.config.empty";
        }

        return key;

    }

    /**
     * Returns the property key naming the descriptor type. Unlike the template keys, each listed
     * class has its own key; for example, TextInput gives
     * de.galvimex.starface.modules.gui.textinput.
     */
    public static String getPropertyKey(Class<? extends InputGUIDescriptor> clazz) {
        Map<Class<? extends InputGUIDescriptor>, String> keys = new HashMap<Class<? extends InputGUIDescriptor>, String>();
        keys.put(Headline.class, "de.galvimex.starface.modules.gui.headline");
        keys.put(Infotext.class, "de.galvimex.starface.modules.gui.infotext");
        keys.put(Line.class, "de.galvimex.starface.modules.gui.line");
        keys.put(NumberInput.class, "de.galvimex.starface.modules.gui.numberinput");
        keys.put(NumberChoice.class, "de.galvimex.starface.modules.gui.numberchoice");
        keys.put(NumberList.class, "de.galvimex.starface.modules.gui.numberlist");
        keys.put(TextInput.class, "de.galvimex.starface.modules.gui.textinput");
        keys.put(TextChoice.class, "de.galvimex.starface.modules.gui.textchoice");
        keys.put(TextList.class, "de.galvimex.starface.modules.gui.textlist");
        keys.put(Checkbox.class, "de.galvimex.starface.modules.gui.checkbox");
        keys.put(KeyValueMap.class, "de.galvimex.starface.modules.gui.map");
        keys.put(UploadFileInput.class, "de.galvimex.starface.modules.gui.fileupload");
        keys.put(TimerSettingsInput.class, "de.galvimex.starface.modules.gui.timersettings");
        keys.put(UserSelection.class, "de.galvimex.starface.modules.gui.userselection");
        keys.put(GroupSelection.class, "de.galvimex.starface.modules.gui.groupselection");
        keys.put(DateTimeInput.class, "de.galvimex.starface.modules.gui.dateTime");
        keys.put(PasswordInput.class, "de.galvimex.starface.modules.gui.password");

        String key = keys.get(clazz);
        if (key == null) {
            // Unlisted or null classes resolve to the unnamed component key.
            return "de.galvimex.starface.modules.gui.component.unnamed";
        }

        return key;
    }

    /**
     * Returns a one-sentence description of the descriptor type. These are literal English
     * strings, not resource keys, so nothing here localizes them.
     */
    public static String getDescription(Class<? extends InputGUIDescriptor> clazz) {
        Map<Class<? extends InputGUIDescriptor>, String> info = new HashMap<Class<? extends InputGUIDescriptor>, String>();
        info.put(Headline.class, "Text input for a headline.");
        info.put(Infotext.class, "Element to provide text output.");
        info.put(Line.class, "A simple line seperator.");
        info.put(NumberInput.class, "Provides input for a number.");
        info.put(NumberChoice.class, "Provides a number selection.");
        info.put(NumberList.class, "Provides an empty list for number entries.");
        info.put(TextInput.class, "Provides input for short text.");
        info.put(TextChoice.class, "Provides a selection of text values.");
        info.put(TextList.class, "Provides an empty list for text values.");
        info.put(Checkbox.class, "Provides a checkbox for boolean values.");
        info.put(KeyValueMap.class, "Provides a map for pairs of keys and values.");
        info.put(UploadFileInput.class, "Provides an input field for file uploads.");
        info.put(TimerSettingsInput.class, "Provides fields for setting a timer.");
        info.put(UserSelection.class, "Provides a selection field of STARFACE users.");
        info.put(GroupSelection.class, "Provides a selection field of STARFACE groups.");
        info.put(DateTimeInput.class, "Provides an input for a date and time.");
        info.put(PasswordInput.class, "Provides input for a password.");

        // The lookup is the same exact-class match as above, with a fixed English placeholder for
        // unlisted classes.
        String key = info.get(clazz);
        if (key == null) {
            return "No description yet";
        }

        return key;
    }

    /**
     * Returns the longer help text for a descriptor type, using the same exact-class lookup and a
     * fixed fallback.
     */
    public static String getHelptext(Class<? extends InputGUIDescriptor> clazz) {
        Map<Class<? extends InputGUIDescriptor>, String> info = new HashMap<Class<? extends InputGUIDescriptor>, String>();
        info.put(Headline.class, "Creates a headline element with bold font on light grey background.");
        info.put(Infotext.class, "Creates text output with an individual headline in bold font. This element is suited for detailed descriptions of the configurations in the tab.");
        info.put(Line.class, "Creates a light grey horizontal rule to separate different areas within one tab.");
        info.put(NumberInput.class, "Creates a field that only accepts number input. The field may be preset with a default value.");
        info.put(NumberChoice.class, "Enter number values to create a selection box of preset numbers to choose from.");
        info.put(NumberList.class, "Creates a number list with a column header. The list may either be left empty for user input or preset with default values.");
        info.put(TextInput.class, "Provides input for a short text. The field may be preset with a default entry.");
        info.put(TextChoice.class, "Enter text values to create a selection box of preset entries to choose from.");
        info.put(TextList.class, "Creates a text list with a column header. The list may either be left empty for user input or preset with default entries.");
        info.put(Checkbox.class, "If checked, this checkbox returns the boolean value TRUE, unchecked it returns FALSE.");
        info.put(KeyValueMap.class, "Creates a map with column headers. The left column is for the keys, the right column for the corresponding values. Each key within the map must be unique! The map may either be left empty for user input or preset with default key value pairs.");
        info.put(UploadFileInput.class, "Provides a file input field to upload different types of file resources to the server.");
        info.put(TimerSettingsInput.class, "Creates an entire set of selections for timer settings - including frequency and the start point with date and time of day.");
        // The embedded \n characters split this text into lines, and they show as breaks only if
        // the consumer keeps or converts them.
        info.put(UserSelection.class, "Creates an auto-completion field with selection of STARFACE users. On\nclicking the user icon on the right, the selection of available user accounts\npops up. After selecting an entry, the field will be populated with the corresponding\nuser name.");
        info.put(GroupSelection.class, "Creates an auto-completion field with selection of STARFACE groups. On\nclicking the group icon on the right, the selection of available group accounts\npops up. After selecting an entry, the field will be populated with the corresponding\ngroup name.");
        info.put(DateTimeInput.class, "Creates a widget to configure a custom date / time.");
        info.put(PasswordInput.class, "Provides input for a secure password. The field may be preset with a default entry.");

        String key = info.get(clazz);
        if (key == null) {
            return "No help available.";
        }
        return key;
    }

}
