/*
 * Parses text into a millisecond timestamp, using a SimpleDateFormat pattern and a language taken
 * from the inputs, and reports success in a separate flag. On a parse failure, the timestamp and
 * the flag keep their previous values, and the text is logged at debug level. getPossibleValues
 * offers ISO language codes for the language input.
 */
package de.galvimex.starface.module.core.runtime.functions.lang.date;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IPossibleValuesInitializer;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Parses a date/time object from an input string. For detailed description see https://docs.oracle.com/javase/8/docs/api/java/text/SimpleDateFormat.html")
public class ParseDateTime implements IBaseExecutable, IPossibleValuesInitializer {

    @InputVar(label = "Text", description = "Text to parse.")
    public String text = "";
    @InputVar(label = "Parse pattern")
    public String parsePattern = "";
    @InputVar(label = "Language")
    public String language = Locale.getDefault().getLanguage();
    @OutputVar(label = "Date/time", type = VariableType.DATE_TIME)
    public long dateTime;
    /**
     * Stays false, as on a new instance, unless parsing succeeds. A failed parse leaves dateTime
     * unchanged, which is zero on a new instance, so this flag is the way to tell the two cases
     * apart.
     */
    @OutputVar(label = "Successful", description = "True if input text was successfully parsed, otherwise false.")
    public boolean successful;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {

        // An invalid pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException, which is not caught here and leaves execute. Parsing uses the
        // JVM's default time zone.
        SimpleDateFormat format = new SimpleDateFormat(parsePattern, Locale.of(language));

        try {
            // Parsing reads from the start of the text and ignores anything after the matched
            // part, so "12:30 extra" with pattern HH:mm succeeds. Parsing is lenient by default,
            // so an out-of-range field such as minute 75 rolls over into the next hour.
            Date date = format.parse(text);
            if (date != null) {
                dateTime = date.getTime();
                successful = true;
            }
        } catch (ParseException e) {
            // A failure is not thrown to the caller; successful stays false to signal it.
            context.getLog().debug("Unable to parse date/time from: " + text);
        }
    }

    @Override
    public List<String> getPossibleValues(String inputVariable) {
        // The input name is matched against "language" ignoring case; other inputs get an empty
        // list.
        if (StringUtils.equalsIgnoreCase("language", inputVariable)) {
            return Arrays.asList(Locale.getISOLanguages());
        }
        return Collections.emptyList();
    }
}
