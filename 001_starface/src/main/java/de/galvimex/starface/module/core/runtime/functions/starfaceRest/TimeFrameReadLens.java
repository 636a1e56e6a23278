/*
 * Reads one field of a time frame and writes the answer to propertyValue: the begin or end time as
 * text or as hour and minute, a weekday flag, or whether the frame covers the current moment.
 * parseMinutesAccumulated turns times into minutes since midnight for both the hour/minute cases
 * and matchingTimeFrame. matchingTimeFrame checks the weekday flag first, then whether the clock
 * minute lies inside the frame. The current moment comes from getCurrentTime.
 */
package de.galvimex.starface.module.core.runtime.functions.starfaceRest;

import de.starface.rest.fmcPhones.model.TimeFrame;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Function(description = "Reads the fields of a time frame object.")
public class TimeFrameReadLens implements IBaseExecutable {

    /**
     * The first alternative captures hours and minutes in groups 1 and 2; group 3 takes a plain
     * number only when no colon and further digits follow.
     */
    private static Pattern TIME_PATTERN = Pattern.compile("(\\d+):(\\d+)|(\\d+)");

    public enum PropertyNames {
        BeginTimeRangeString,
        EndTimeRangeString,

        BeginTimeRangeHour,
        BeginTimeRangeMinute,

        EndTimeRangeHour,
        EndTimeRangeMinute,

        EnabledMonday,
        EnabledTuesday,
        EnabledWednesday,
        EnabledThursday,
        EnabledFriday,
        EnabledSaturday,
        EnabledSunday,
        IsEnabledNow
    }

    @InputVar(label = "Property name", valueByReferenceAllowed = false)
    public PropertyNames propertyName;

    @InputVar(label = "Time frame", valueByValueAllowed = false)
    public TimeFrame timeFrame;


    @OutputVar(label = "Property value")
    public Object propertyValue;


    // accepts "hh:mm" or a plain number of minutes
    static int parseMinutesAccumulated(String timeString) {
        // Null, empty or digit-free text counts as 0 minutes.
        if (StringUtils.isEmpty(timeString))
            return 0;
        Matcher matcher = TIME_PATTERN.matcher(timeString);
        if (!matcher.find())
            return 0;

        // find() takes the first match anywhere in the text, so "08:30" gives 8*60+30 = 510 and
        // "90" gives 90. Minutes are not limited to below 60, so "1:75" gives 135. A digit run too
        // long for an int makes parseInt throw NumberFormatException.
        int minutes;
        if (matcher.group(1) != null) {
            minutes = Integer.parseInt(matcher.group(1)) * 60;
            minutes += Integer.parseInt(matcher.group(2));
        } else {
            minutes = Integer.parseInt(matcher.group(3));
        }
        return minutes;
    }

    public static boolean matchingTimeFrame(TimeFrame timeFrame, Calendar dateTime) {
        // A weekday whose flag does not convert to true ends the check with false, and the default
        // branch returns false for any value outside the seven Calendar days.
        int wd = dateTime.get(Calendar.DAY_OF_WEEK);
        switch (wd) {
            case Calendar.SUNDAY:
                if (!BooleanUtils.toBoolean(timeFrame.getSunday()))
                    return false;
                break;
            case Calendar.MONDAY:
                if (!BooleanUtils.toBoolean(timeFrame.getMonday()))
                    return false;
                break;
            case Calendar.TUESDAY:
                if (!BooleanUtils.toBoolean(timeFrame.getTuesday()))
                    return false;
                break;
            case Calendar.WEDNESDAY:
                if (!BooleanUtils.toBoolean(timeFrame.getWednesday()))
                    return false;
                break;
            case Calendar.THURSDAY:
                if (!BooleanUtils.toBoolean(timeFrame.getThursday()))
                    return false;
                break;
            case Calendar.FRIDAY:
                if (!BooleanUtils.toBoolean(timeFrame.getFriday()))
                    return false;
                break;
            case Calendar.SATURDAY:
                if (!BooleanUtils.toBoolean(timeFrame.getSaturday()))
                    return false;
                break;
            default:
                return false;
        }

        int frameBegin = parseMinutesAccumulated(timeFrame.getTimeBegin());
        int frameEnd = parseMinutesAccumulated(timeFrame.getTimeEnd());

        int minutes = dateTime.get(Calendar.HOUR_OF_DAY) * 60;
        minutes += dateTime.get(Calendar.MINUTE);

        // Both ends are inclusive. With begin "08:00" (480) and end "17:00" (1020), 17:00 is
        // inside and 17:01 (1021) is not. A frame whose begin lies after its end, such as 22:00 to
        // 06:00, matches no minute.
        return frameBegin <= minutes && frameEnd >= minutes;
    }

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Validate.notNull throws NullPointerException with this message when no time frame is
        // given.
        Validate.notNull(timeFrame, "Time frame input is null");

        Validate.isInstanceOf(TimeFrame.class, timeFrame);
        TimeFrame timeFrame = (TimeFrame) this.timeFrame;

        // A null propertyName throws NullPointerException at this switch, before any case runs.
        switch (propertyName) {
            case BeginTimeRangeString:
                propertyValue = timeFrame.getTimeBegin();
                break;
            case EndTimeRangeString:
                propertyValue = timeFrame.getTimeEnd();
                break;

            case BeginTimeRangeHour:
                // The minute count is split back into hour and minute. "08:30" gives 510, so the
                // hour is 510/60 = 8 and the minute 510%60 = 30. A plain "90" gives hour 1 and
                // minute 30.
                propertyValue = parseMinutesAccumulated(timeFrame.getTimeBegin()) / 60;
                break;
            case BeginTimeRangeMinute:
                propertyValue = parseMinutesAccumulated(timeFrame.getTimeBegin()) % 60;
                break;
            case EndTimeRangeHour:
                propertyValue = parseMinutesAccumulated(timeFrame.getTimeEnd()) / 60;
                break;
            case EndTimeRangeMinute:
                propertyValue = parseMinutesAccumulated(timeFrame.getTimeEnd()) % 60;
                break;

            case EnabledMonday:
                // The weekday cases hand on the stored flag unchanged, so it may be null here,
                // whereas matchingTimeFrame treats a null flag as not enabled.
                propertyValue = timeFrame.getMonday();
                break;
            case EnabledTuesday:
                propertyValue = timeFrame.getTuesday();
                break;
            case EnabledWednesday:
                propertyValue = timeFrame.getWednesday();
                break;
            case EnabledThursday:
                propertyValue = timeFrame.getThursday();
                break;
            case EnabledFriday:
                propertyValue = timeFrame.getFriday();
                break;
            case EnabledSaturday:
                propertyValue = timeFrame.getSaturday();
                break;
            case EnabledSunday:
                propertyValue = timeFrame.getSunday();
                break;
            case IsEnabledNow:
                propertyValue = matchingTimeFrame(timeFrame, getCurrentTime());
                break;
            default:
                throw new Exception("Unhandled input: " + propertyName);
        }
    }

    /**
     * Calendar.getInstance uses the default time zone and locale, so IsEnabledNow compares against
     * the JVM's local wall-clock time.
     */
    Calendar getCurrentTime() {
        return Calendar.getInstance();
    }
}
