/*
 * Tests whether a timestamp satisfies every group of a space-separated interval expression, where
 * each group is a time-of-day range, a weekday range or a date range. execute splits the
 * expression and chooses a matcher for each group by its characters. It stops at the first group
 * that fails, which leaves the output false. All three matchers turn their text into a pair of
 * Calendars through parseBasic, using the locale and log fields that execute assigns first. Parse
 * errors are logged and count as a mismatch.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

@Function(description = "Checks whether a given date/time is within a certain time interval.")
public class MatchDateTimeInterval implements IBaseExecutable, IPossibleValuesInitializer {

    @InputVar(label = "Date/time", description = "The date/time to be checked.", type = VariableType.DATE_TIME)
    public long dateTimeToTest;
    @InputVar(label = "Interval", description = "The interval string consists of 1 to n space-separated groups. Each group represent date(s), day(s) of the week or hour(s). At least one such group must be present. Date format: 'mm/dd/yyyy-mm/dd/yyyy' or simply 'mm/dd/yyyy'. Day of the Week format: 'Monday-Tuesday'. Hour format: 'hh:mm-hh:mm'. Examples: 'Monday' or 'Monday 13:24-14:30' or '13:24-14:30' or 'Monday-Tuesday 13:24-14:30'. Date and day of the week should be localized according to the given language argument.")
    public String dateTimeInterval = "";
    @InputVar(label = "Language", description = "The language for the interval's date/day of the week.")
    public String language = Locale.getDefault().getLanguage();
    @OutputVar(label = "Match", description = "Returns 'true' if the specified date/time is within the specified interval.")
    public boolean matchesInterval;

    /**
     * Assigned by execute from the language input before any matcher runs; parseBasic and the
     * matchers rely on it and on log being set.
     */
    private Locale locale;
    private Logger log;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // A blank interval returns at once, so matchesInterval keeps its value, which is false on
        // a new instance.
        if (StringUtils.isBlank(dateTimeInterval)) {
            return;
        }

        log = context.getLog();
        locale = Locale.of(language);

        // Only the locale is given, so this calendar uses the JVM's default time zone, like the
        // parsed interval bounds.
        Calendar dateToTest = Calendar.getInstance(locale);
        dateToTest.setTimeInMillis(dateTimeToTest);

        // Groups are combined with AND: "Monday 13:24-14:30" matches only Mondays between those
        // times. An empty group from two adjacent spaces has no colon and no digit, so it goes to
        // matchDaysOfWeek. There parseBasic returns null for blank input, and the whole test
        // fails.
        String[] groups = dateTimeInterval.split(" ");
        for (String group : groups) {
            boolean matches;
            // A colon marks a time range, a group with no digits is read as weekday names, and
            // anything else is read as dates. Times are tested first because they also contain
            // digits.
            if (group.contains(":")) {
                matches = matchHours(group, dateToTest);
            } else if (StringUtils.containsNone(group, "0123456789")) {
                matches = matchDaysOfWeek(group, dateToTest);
            } else {
                matches = matchDate(group, dateToTest);
            }
            if (!matches) {
                return;
            }
        }
        // Reached only when every group matched.
        matchesInterval = true;
    }

    /**
     * Splits a range on '-' and parses both ends with the given format, returning {from, to}. For
     * a single value, to equals from. Returns null when the input is blank, yields no pieces, or
     * fails to parse.
     */
    private Calendar[] parseBasic(String input, DateFormat format) {
        if (StringUtils.isBlank(input)) {
            return null;
        }
        String[] timeBlocks = input.split("-");
        // String.split drops trailing empty strings, so an input made only of dashes gives an
        // empty array.
        if (timeBlocks.length == 0) {
            return null;
        }
        // Rejoin dates that themselves contain '-' separators
        if (timeBlocks.length > 2) {
            // Where a locale's date text itself contains '-', such as yyyy-mm-dd, one date splits
            // into three pieces and a range of two dates into six; these are joined back. Other
            // counts above two are left as they are, and only the first two pieces are used.
            if (timeBlocks.length == 3) {
                timeBlocks = new String[]{timeBlocks[0] + "-" + timeBlocks[1] + "-" + timeBlocks[2]};
            }

            if (timeBlocks.length == 6) {
                timeBlocks = new String[]{timeBlocks[0] + "-" + timeBlocks[1] + "-" + timeBlocks[2], timeBlocks[3] + "-" + timeBlocks[4] + "-" + timeBlocks[5]};
            }
        }

        Calendar from = Calendar.getInstance(locale);
        Calendar to = Calendar.getInstance(locale);

        try {
            // Each piece is parsed from its start, and trailing text after a parsable prefix is
            // ignored. A piece that cannot be parsed raises ParseException, which becomes null.
            from.setTime(format.parse(timeBlocks[0]));

            if (timeBlocks.length > 1) {
                to.setTime(format.parse(timeBlocks[1]));
            } else {
                to.setTime(format.parse(timeBlocks[0]));
            }
        } catch (ParseException e) {
            return null;
        }

        return new Calendar[]{from, to};
    }

    /**
     * Parsing with HH:mm yields times on the epoch day, so the year, month and day of the tested
     * instant are copied in before comparing. Seconds and milliseconds widen the range, so
     * 13:24-14:30 covers 13:24:00.000 through 14:30:59.999.
     */
    private boolean matchHours(String input, Calendar dateToTest) {
        Calendar[] interval = parseBasic(input, new SimpleDateFormat("HH:mm", locale));
        if (interval == null) {
            log.error("Cannot parse the following input block: " + input);
            return false;
        }
        interval[0].set(Calendar.SECOND, 0);
        interval[1].set(Calendar.SECOND, 59);
        interval[1].set(Calendar.MILLISECOND, 999);

        copyFields(dateToTest, interval[0], new int[]{Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH});
        copyFields(dateToTest, interval[1], new int[]{Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH});

        // Interval spans midnight
        if (interval[0].after(interval[1])) {
            // For 22:00-06:00 and a test at 23:00, the test is not before today's 22:00, so the
            // end moves to tomorrow's 06:00. For a test at 03:00, today's 22:00 lies after it, so
            // the start moves back to yesterday's 22:00. Both cases then match.
            if (interval[0].after(dateToTest)) {
                interval[0].add(Calendar.DAY_OF_MONTH, -1);
            } else {
                interval[1].add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        // before and after are strict comparisons, so both bounds are inclusive.
        boolean before = dateToTest.before(interval[0]);
        boolean after = dateToTest.after(interval[1]);

        return !before && !after;
    }

    /**
     * Dates are parsed with the locale's short date style, so the order of day and month follows
     * the language input. Parsed dates start at midnight, so the range begins at the start of its
     * first day.
     */
    private boolean matchDate(String input, Calendar dateToTest) {
        Calendar[] interval = parseBasic(input, DateFormat.getDateInstance(DateFormat.SHORT, locale));
        if (interval == null) {
            log.error("Cannot parse the following input block: " + input);
            return false;
        }
        // A reversed range is swapped rather than rejected, so both orders of the two dates match
        // the same days.
        if (interval[0].after(interval[1])) {
            Calendar cal = interval[0];
            interval[0] = interval[1];
            interval[1] = cal;
        }

        // Extends the end to 23:59:59.999 so the whole last day is included.
        interval[1].set(Calendar.HOUR_OF_DAY, 23);
        interval[1].set(Calendar.MINUTE, 59);
        interval[1].set(Calendar.SECOND, 59);
        interval[1].set(Calendar.MILLISECOND, 999);

        boolean before = dateToTest.before(interval[0]);
        boolean after = dateToTest.after(interval[1]);

        return !before && !after;
    }

    private boolean matchDaysOfWeek(String input, Calendar dateToTest) {
        // Parsing a weekday name with pattern E yields some date in the epoch week that falls on
        // that weekday; only DAY_OF_WEEK is read from it. Names must be in the language of the
        // locale.
        Calendar[] weeksInterval = parseBasic(input, new SimpleDateFormat("E", locale));
        if (weeksInterval == null) {
            log.error("Cannot parse the following input block: " + input);
            return false;
        }

        int from = weeksInterval[0].get(Calendar.DAY_OF_WEEK);

        int to = weeksInterval[1].get(Calendar.DAY_OF_WEEK);
        int toTest = dateToTest.get(Calendar.DAY_OF_WEEK);

        // Calendar numbers weekdays from SUNDAY = 1 to SATURDAY = 7, so Monday-Friday is 2..6 and
        // a plain range check suffices.
        if (from <= to) {
            return toTest >= from && toTest <= to;
        }

        // Interval wraps around the end of the week
        int weekBegin = Calendar.SUNDAY;
        int weekEnd = Calendar.SATURDAY;
        return (toTest >= from && toTest <= weekEnd) || (toTest >= weekBegin && toTest <= to);
    }

    /**
     * Sets each listed field of destination to source's value; the other fields of destination
     * stay as they were.
     */
    private void copyFields(Calendar source, Calendar destination, int[] fields) {
        for (int field : fields) {
            destination.set(field, source.get(field));
        }
    }

    @Override
    public List<String> getPossibleValues(String inputVariable) {
        // Only the language input gets a list, the two-letter ISO language codes. All other inputs
        // get an empty list.
        if (StringUtils.equalsIgnoreCase("language", inputVariable)) {
            return Arrays.asList(Locale.getISOLanguages());
        }
        return Collections.emptyList();
    }
}
