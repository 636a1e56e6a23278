/*
 * Shifts a millisecond timestamp by a count of one calendar unit chosen by name, and writes the
 * new timestamp to the output field. execute maps the unit name to a Calendar field through
 * getField. It then lets a GregorianCalendar in the JVM's default time zone perform the addition,
 * so day and month lengths and clock changes are taken into account.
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

@Function(description = "Adds a number of a specified time unit to a date or time object.")
public class AddToDateTime implements IBaseExecutable {

    /**
     * These names are both the allowed choices of the unit input and the keys that getField
     * compares against, case-sensitively.
     */
    public static final String YEAR = "Year";
    public static final String MONTH = "Month";
    public static final String DAY = "Day";
    public static final String HOUR = "Hour";
    public static final String MINUTE = "Minute";
    public static final String SECOND = "Second";

    @InputVar(label = "Date/time", description = "Given date/time to increment.", type = VariableType.DATE_TIME, valueByValueAllowed = false)
    public long dateTime;
    @InputVar(label = "Amount", description = "This positive number sets how many times the unit will be added.")
    public int amount;
    @InputVar(label = "Unit", possibleValues = {YEAR, MONTH, DAY, HOUR, MINUTE, SECOND}, valueByReferenceAllowed = false)
    public String unit = YEAR;
    @OutputVar(label = "Result", description = "The incremented date object", type = VariableType.DATE_TIME)
    public long resultDateTime;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Preset so that an unrecognised unit returns the input unchanged rather than a stale or
        // zero result.
        resultDateTime = dateTime;
        int field = getField(unit);
        if (field < 0) {
            return;
        }
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(dateTime);
        cal.setLenient(true);
        // The amount is passed as is, so a negative value moves the date backwards. Calendar.add
        // carries overflow into larger fields; for example, adding 2 hours to 23:00 gives 01:00 of
        // the next day.
        cal.add(field, amount);
        resultDateTime = cal.getTimeInMillis();
    }

    /**
     * Returns the Calendar field constant for an exact name match, or -1 for anything else,
     * including null.
     */
    private static int getField(String name) {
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
        }
        return -1;
    }
}
