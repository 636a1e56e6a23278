/*
 * Turns the flexible Record items input into CSV rows and writes them to a file. execute resolves
 * the target through createNewFile and hands it to writeCSV, which first flattens items with
 * buildRecords, then opens the stream through createFileOutputStream and writes each row through a
 * CsvWriter with all fields quoted. successful is set to true only after every row was written. An
 * empty record list, or an encoding name Charset rejects, ends as an IllegalArgumentException that
 * execute swallows, so successful stays false and the process does not fail.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import com.csvreader.CsvWriter;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Function(description = "Writes one or multiple CSV records to a file.")
public class CSVWriter extends FileFunction {

    /**
     * Compared case-insensitively in buildRecords, so '/NewRecord' also ends a record.
     */
    public static final String CSV_RECORD_SEPARATOR = "/newrecord";
    /**
     * Replaced by the runtime log in execute; only direct calls to writeCSV use this class logger.
     */
    Logger log = LogManager.getLogger(getClass());

    @InputVar(type = VariableType.FILE_RESOURCE, label = "File", description = "File to write to.")
    public String file = "";

    @InputVar(label = "Delimiter", description = "Record items delimiter.", possibleValues = {"COMMA", "SEMICOLON"})
    public String delimiter = "COMMA";

    @InputVar(label = "Append", description = "If true, the records will be appended to the file content. Otherwise,"
                                              + " the existing content will be overwritten.")
    public Boolean append = false;

    @InputVar(label = "Record items", description = "An entry can represent one item, a list of items,"
                                                    + " or a list of lists of items. Lists of items will be interpreted as one record. Lists of lists of"
                                                    + " items will be interpreted as multiple records. Items which are not separated by the record separator or a list"
                                                    + " will form a record. To separate records use '" + CSV_RECORD_SEPARATOR + "' as an entry.", type = VariableType.OBJECT)
    public List<Object> items;

    @InputVar(label = "Encoding", possibleValues = {"UTF-8", "ISO-8859-1", "US-ASCII", "UTF-16"})
    public String encoding = "UTF-8";

    @InputVar(label = "Preserve spaces", description = "Preserve leading and trailing whitespace.")
    public Boolean preserveSpaces = false;

    @OutputVar(label = "Success", description = "'true' if and only if the data was successfully written to the "
                                                + "specified file.")
    public boolean successful;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        log = context.getLog();
        final File realFile = createNewFile(context, file);

        try {
            writeCSV(realFile);
        }
        catch (IllegalArgumentException e) {
            // cancel processing
        }
    }

    public void writeCSV(File realFile) throws IOException {
        List<String[]> csvRecords = buildRecords(items);
        if (csvRecords.isEmpty()) {
            log.error("No CSV Records found. No data will be written");
            // Thrown rather than returned so execute can stop quietly; Charset.forName below
            // throws IllegalArgumentException subclasses for an unknown or malformed encoding
            // name, which ends the same way.
            throw new IllegalArgumentException("No CSV Records found. No data will be written");
        }

        CsvWriter csvWriter = null;
        try (OutputStream out = createFileOutputStream(realFile)) {
            try {
                // Any value other than exactly 'SEMICOLON', including 'semicolon' in lower case,
                // yields a comma.
                final char delim = delimiter.equals("SEMICOLON") ? ';' : ',';
                csvWriter = newCsvWriter(out, delim, Charset.forName(encoding));
                // Forces the text qualifier around every field, so a plain value a is written as
                // "a" even without delimiters or quotes inside it.
                csvWriter.setForceQualifier(true);

                for (String[] csvRecord : csvRecords) {
                    // The second argument keeps leading and trailing whitespace of each field when
                    // preserveSpaces is true.
                    csvWriter.writeRecord(csvRecord, preserveSpaces);
                }

                successful = true;
            }
            finally {
                if (csvWriter != null) {
                    // Closing the CSV writer first flushes its buffered rows into out before
                    // try-with-resources closes the stream.
                    csvWriter.close();
                }
            }
        }
        catch (IOException e) {
            // Wraps the failure with the file input as configured, not the resolved path.
            throw new IOException("An error occurred while writing the CSV to the file: " + file, e);
        }
    }

    private OutputStream createFileOutputStream(final File realFile) throws IOException {
        if (realFile.exists()) {
            if (realFile.isDirectory()) {
                throw new IOException("File " + file + " is a directory");
            }
            else if (!realFile.canWrite()) {
                throw new IOException("Unable to write to File: " + file);
            }
        }
        // file does not exist
        else {
            final File parent = realFile.getParentFile();
            // mkdirs also returns false when the directory already exists, so only a parent that
            // is still not a directory counts as failure.
            if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("Unable to create directory: " + parent);
            }
        }
        // append decides whether existing content is kept ahead of the new rows.
        return newOutputStream(realFile, append);
    }

    /**
     * Example: ["a", null, "/newrecord", ["b","c"], "d"] gives rows [a, " "], [b, c] and [d]; the
     * null becomes a single space, the separator closes the first row, the list becomes its own
     * row through recursion, and the trailing d is flushed after the loop.
     */
    private List<String[]> buildRecords(final List<?> items) {
        final List<String[]> result = new LinkedList<>();
        final List<String> currentRecord = new LinkedList<>();

        for (Object item : items) {
            if (item == null) {
                currentRecord.add(" ");
            }
            else if (item instanceof List) {
                // A pending row of loose items is closed before the list, so items never merge
                // across a list boundary.
                if (!currentRecord.isEmpty()) {
                    final String[] newRecord = currentRecord.toArray(new String[0]);
                    result.add(newRecord);
                    currentRecord.clear();
                }
                // Recursion makes a list of lists yield one row per inner list, while a flat list
                // yields a single row.
                result.addAll(buildRecords((List<?>) item));
            }
            else {
                final String itemValue = item.toString();

                if (itemValue.equalsIgnoreCase(CSV_RECORD_SEPARATOR)) {
                    if (!currentRecord.isEmpty()) {
                        final String[] newRecord = currentRecord.toArray(new String[0]);
                        result.add(newRecord);
                        currentRecord.clear();
                        continue;
                    }
                    // A separator with no pending items, such as the second of two in a row, emits
                    // a row holding one space instead of being dropped.
                    result.add(new String[]{" "});
                    continue;
                }

                currentRecord.add(itemValue);
            }
        }

        // Flushes loose items that were not followed by a separator or a list.
        if (!currentRecord.isEmpty()) {
            final String[] newRecord = currentRecord.toArray(new String[0]);
            result.add(newRecord);
            currentRecord.clear();
        }

        return result;
    }

    /**
     * Package-private factories let a subclass in this package supply another writer or stream.
     */
    CsvWriter newCsvWriter(OutputStream out, char delim, Charset encoding) {
        return new CsvWriter(out, delim, encoding);
    }

    OutputStream newOutputStream(File file, boolean append) throws FileNotFoundException {
        return new FileOutputStream(file, append);
    }
}
