/*
 * Extracts one calendar field, chosen by name, from a millisecond timestamp in the JVM's default
 * time zone. execute maps the name to a Calendar constant via getField and reads the field. It
 * then shifts months and weekdays into the ranges the function description promises. An unknown
 * unit leaves the output at its previous value.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.date;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Gets a specified field of a date/time object. The values for 'day of week' are 0-based, i.e. 'Day of week' returns 0 for Monday and 6 for Sunday.")
public class GetFieldFromDateTime implements IBaseExecutable {

    public static final String YEAR = "Year";
    public static final String MONTH = "Month";
    public static final String DAY = "Day";
    /**
     * The only name that getField compares ignoring case; all the others must match exactly.
     */
    public static final String DAY_OF_WEEK = "Day of week";
    public static final String HOUR = "Hour";
    public static final String MINUTE = "Minute";
    public static final String SECOND = "Second";

    @InputVar(label = "Date/time", type = VariableType.DATE_TIME, valueByValueAllowed = false)
    public long dateTime;
    @InputVar(label = "Unit", description = "The time unit to get from the date.", possibleValues = {YEAR, MONTH, DAY, DAY_OF_WEEK, HOUR, MINUTE, SECOND})
    public String unit = YEAR;
    @OutputVar(label = "Result")
    public int value;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        int field = getField(unit);
        if (field < 0) {
            return;
        }
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(dateTime);
        // Calendar months run from 0 to 11, and weekdays run from SUNDAY = 1 to SATURDAY = 7, so
        // both are adjusted below.
        value = cal.get(field);
        switch (field) {
            case Calendar.MONTH:
                // January comes back as 0 and is reported as 1; December is reported as 12.
                value++; // 0-based fix
                break;
            case Calendar.DAY_OF_WEEK:
                // Monday (2) becomes 0 and Saturday (7) becomes 5. Sunday (1) gives -1 and is
                // wrapped to 6.
                value = value - 2; // Beginning with 0 for Monday
                if (value < 0) {
                    value = 6;
                }
                break;
        }
    }

    /**
     * Returns the Calendar constant for a recognised name, or -1, which execute treats as a signal
     * to do nothing. "Day" means the day of the month, 1 to 31.
     */
    private int getField(String name) {
        if (StringUtils.equals(YEAR, name)) {
            return Calendar.YEAR;
        } else if (StringUtils.equals(MONTH, name)) {
            return Calendar.MONTH;
        } else if (StringUtils.equals(DAY, name)) {
            return Calendar.DAY_OF_MONTH;
        } else if (StringUtils.equals(HOUR, name)) {
            return Calendar.HOUR_OF_DAY;
        } else if (StringUtils.equals(MINUTE, name)) {
            return Calendar.MINUTE;
        } else if (StringUtils.equals(SECOND, name)) {
            return Calendar.SECOND;
        } else if (StringUtils.equalsIgnoreCase(DAY_OF_WEEK, name)) {
            return Calendar.DAY_OF_WEEK;
        }
        return -1;
    }
}
