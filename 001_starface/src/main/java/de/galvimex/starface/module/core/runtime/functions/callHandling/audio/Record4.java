/*
 * Record function: resolves a target file under the instance data directory, then starts either a
 * background monitor or a blocking recording on the caller's channel. It publishes the resulting
 * file paths as output variables. executeImpl stores the context in a field first, because
 * getVeryfiedLocation, accessDirectory and startRecord all read it. If the location is rejected,
 * nothing is recorded and the output variables keep their previous values. Which outputs get
 * filled depends on the mode and the mixing type.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.audio;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.AsteriskModules;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

import java.io.File;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;

@Function(name = "Record", description = "Records synchronously or asynchronously the current conversation to a WAV sound file saved under the given file name.", modifiesCalls = true)
@AsteriskModules(load = "app_record.so")
public class Record4 extends CallHandlingFunction {

    @InputVar(label = "Record Mode", possibleValues = { "Asynchronous", "Synchronous" }, description = "Specifies the type of the recording mechanism used. " +
        "Asynchronous: start the recording in the background and continue module execution. " +
        "Recording can be stopped by calling the StopRecord function or by hanging up the channel. " +
        "Synchronous: block execution of the module until the recording has been completed. " +
        "Conditions to stop the recording can be configured via the input parameters 'Max silence time' and 'Max recording time'.")
    public String mode = "Asynchronous";

    @InputVar(label = "File Format", description = "Specifies the sound format and the file extension", possibleValues = { "wav" }, valueByReferenceAllowed = false)
    public String format = "wav";

    @InputVar(label = "Directory Name", description = "Name of the directory under which the recorded file should be stored. "
        + "The directory will be created in case it does not exist. "
        + "Period- and slash characters are not allowed. If left empty, the function will default to the 'monitor' sub-directory "
        + "of the instance data directory.")
    public String directoryName = "";

    @InputVar(label = "File Name", description = "Name of the recorded file (without extension). Slash characters are not allowed. "
        + "A random file name will be created in case this field is left empty.")
    public String fileName = "";

    /**
     * Only the asynchronous path reads this value, and an unknown value is handled like "both".
     */
    @InputVar(label = "Mixing type", description = "Defines how the stream is handled this works only with async execution",
        possibleValues = {"both", "seperated", "ignore in", "ignore out"})
    public String type = "both";

    /**
     * Passed, like maxDuration, only to the synchronous startRecording call.
     */
    @InputVar(label = "Max silence time", description = "Seconds of silence allowed before the synchronous recording is stopped.")
    public Integer silence = 0;

    @InputVar(label = "Max recording time", description = "Maximum recording duration in seconds for the synchronous recording mode.")
    public Integer maxDuration = 0;

    @OutputVar(label = "Recorded conversation", description = "Recorded file in the specified format.", type = VariableType.ASTERISK_SOUND_FILE)
    public String recordFile;

    @OutputVar(label = "Recorded conversation in", description = "Recorded file in the specified format.", type = VariableType.ASTERISK_SOUND_FILE)
    public String recordFileIn;

    @OutputVar(label = "Recorded conversation out", description = "Recorded file in the specified format.", type = VariableType.ASTERISK_SOUND_FILE)
    public String recordFileOut;

    /**
     * Set at the start of executeImpl and read by every private helper, so the helpers must not
     * run before executeImpl.
     */
    private IAGIRuntimeEnvironment context;

    private final static String DEFAULT_DIRECTORY = "monitor";

    public Record4() {
    }

    @Override
    protected void executeImpl(final IAGIRuntimeEnvironment context) throws Exception {
        this.context = context;
        final Optional<File> file = getVeryfiedLocation(fileName);
        if (file.isPresent()) {
            startRecord(file.get().getAbsolutePath());
        }
    }

    private void startRecord(final String location) {
        final ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
        final String channel = context.getCallerChannelName();
        // Case-insensitive match: only "Asynchronous" in any letter case selects the monitor path;
        // "Synchronous" or any other text records synchronously.
        final boolean isAsync = StringUtils.equalsIgnoreCase(mode, "Asynchronous");
        String exchange = null;

        if (context.getLog().isDebugEnabled()) {
            final String message = "Recording on channel '" + channel + "' to file '" + location + "'; " + "Asynchronous: " + isAsync;
            context.getLog().debug(message);
        }

        if (isAsync) {
            // Strips the extension to build the split-stream names. For example,
            // ".../monitor/abc.wav" becomes ".../monitor/abc", which gives
            // ".../monitor/abc-in.wav" and ".../monitor/abc-out.wav". The strip works because
            // getVeryfiedLocation always appends "." plus format.
            final String baseName = StringUtils.removeEnd(location, "." + format);
            if ("both".equals(type)) {
                mbo.startMonitor(channel, location, format);
                recordFile = location;
            } else if ("seperated".equals(type)) {
                mbo.startMonitorInputandOutputWithoutMixing(channel, location, format);
                exchange = "-in." + format;
                recordFileIn = baseName + exchange;
                exchange = "-out." + format;
                recordFileOut = baseName + exchange;
            } else if ("ignore out".equals(type)) {
                mbo.startMonitorSkipOutput(channel, location, format);
                exchange = "-in." + format;
                recordFileIn = baseName + exchange;
            } else if ("ignore in".equals(type)) {
                mbo.startMonitorSkipInput(channel, location, format);
                exchange = "-out." + format;
                recordFileOut = baseName + exchange;
            } else {
                mbo.startMonitor(channel, location, format);
                recordFile = location;
            }
        } else {
            // Blocking call that writes a single file at location. The mixing type is ignored
            // here, and silence and maxDuration are in seconds per the input descriptions.
            mbo.startRecording(channel, location, silence, maxDuration);
            recordFile = location;
        }
        if (context.getLog().isDebugEnabled()) {
            context.getLog().debug("Done recording");
        }
    }

    /**
     * Validates the names and returns the file to record into, or empty when a name has a
     * forbidden character. A blank directory name is replaced by "monitor" in the field itself, so
     * the default stays on this instance. Directory names may not contain '.', '/' or '\\', so
     * they name exactly one subdirectory of the instance data directory. File names may contain
     * dots but no slashes.
     */
    private Optional<File> getVeryfiedLocation(final String myFileName) {
        final Logger log = context.getLog();

        if (StringUtils.isBlank(directoryName)) {
            directoryName = DEFAULT_DIRECTORY;
        }

        if (StringUtils.containsAny(directoryName, "./\\")) {
            log.error("Directory name contains illegal characters: " + directoryName);
            return Optional.empty();
        }

        if (StringUtils.containsAny(myFileName, "/\\")) {
            log.error("File name contains illegal characters: " + myFileName);
            return Optional.empty();
        }

        final File dir = accessDirectory(directoryName);

        // Creates the directory and any missing parents before a file inside it is built.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // A blank or null file name gets a random UUID name plus "." plus format, drawn again
        // until no such file exists. A given name becomes name plus "." plus format, with no
        // existence check.
        if (StringUtils.isBlank(myFileName)) {
            File file;
            do {
                file = accessFile(dir, UUID.randomUUID().toString() + "." + format);
            } while (file.exists());
            return Optional.of(file);
        } else {
            return Optional.of(accessFile(dir, myFileName + "." + format));
        }
    }

    /**
     * Resolves directory names against the instance data directory. This method and accessFile are
     * package-private and overridable, and every path this class builds goes through them.
     */
    File accessDirectory(final String directoryName) {
        return new File(context.getInstanceDataDir(), directoryName);
    }

    File accessFile(final File directory, final String fileName) {
        return new File(directory, fileName);
    }

}
