/*
 * Renders a millisecond timestamp as localized text in a chosen time zone and language, using the
 * JDK's predefined date and time styles. execute picks a date-only, time-only or combined
 * DateFormat depending on which style is "None". getFormat translates the style names into
 * DateFormat constants. getPossibleValues supplies the choice lists for the time zone and language
 * inputs.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.date;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IPossibleValuesInitializer;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Formats a date/time object to text in a specified language and time zone.")
public class FormatDateTime implements IBaseExecutable, IPossibleValuesInitializer {

    @InputVar(label = "Date/time", description = "The date object to be formatted.", type = VariableType.DATE_TIME, valueByValueAllowed = false)
    public long dateTime;
    /**
     * The default is read from the JVM when the instance is created, not when execute runs.
     */
    @InputVar(label = "Time zone")
    public String timezone = TimeZone.getDefault().getID();
    @InputVar(label = "Language")
    public String locale = Locale.getDefault().getLanguage();
    /**
     * Style names are compared ignoring case; getFormat treats any value other than the listed
     * ones as full style.
     */
    @InputVar(label = "Date format", description = "Format options: Long (e.g January 1, 2009), Medium (Jan 1, 2009), Short (1/26/09), None (for no date output).", possibleValues = {"None", "Long", "Medium", "Short"})
    public String dateFormat = "Long";
    @InputVar(label = "Time format", description = "Format options: Long (e.g 12:00:00 AM CET), Medium (12:00:00 AM), Short (12:00 AM), None (for no time output).", possibleValues = {"None", "Long", "Medium", "Short"})
    public String timeFormat = "Long";

    @OutputVar(label = "Formatted date", description = "The resulting text string.")
    public String formattedDateTime = "";

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        if (StringUtils.equalsIgnoreCase("None", dateFormat) && StringUtils.equalsIgnoreCase("None", timeFormat)) {
            return;
        }
        // An unknown zone ID makes TimeZone.getTimeZone fall back to GMT rather than fail.
        Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone(timezone));
        cal.setTimeInMillis(dateTime);
        DateFormat format;
        if (StringUtils.equalsIgnoreCase("None", dateFormat)) {
            // Locale.of builds a locale from the language code alone, with no country.
            format = DateFormat.getTimeInstance(getFormat(timeFormat), Locale.of(locale));
        } else if (StringUtils.equalsIgnoreCase("None", timeFormat)) {
            format = DateFormat.getDateInstance(getFormat(dateFormat), Locale.of(locale));
        } else {
            format = DateFormat.getDateTimeInstance(getFormat(dateFormat), getFormat(timeFormat), Locale.of(locale));
        }
        // A DateFormat carries its own time zone, which defaults to the JVM's. Without this call
        // the output would show JVM-local time instead of the requested zone.
        format.setTimeZone(cal.getTimeZone());
        formattedDateTime = format.format(cal.getTime());
    }

    @SuppressWarnings("MagicConstant")
    private int getFormat(String name) {
        if (StringUtils.equalsIgnoreCase("Long", name)) {
            return DateFormat.LONG;
        }
        if (StringUtils.equalsIgnoreCase("Medium", name)) {
            return DateFormat.MEDIUM;
        }
        if (StringUtils.equalsIgnoreCase("Short", name)) {
            return DateFormat.SHORT;
        }
        return DateFormat.FULL;
    }

    @Override
    public List<String> getPossibleValues(String inputVariable) {
        // Input names are matched ignoring case against the field names timezone and locale; every
        // other input gets an empty list.
        if (StringUtils.equalsIgnoreCase("timezone", inputVariable)) {
            return Arrays.asList(TimeZone.getAvailableIDs());
        }
        if (StringUtils.equalsIgnoreCase("locale", inputVariable)) {
            // Two-letter ISO 639 language codes, the form Locale.of expects for the language
            // input.
            return Arrays.asList(Locale.getISOLanguages());
        }
        return Collections.emptyList();
    }
}
