/*
 * Runs a module resource shell script through sudo and a central helper script, passing
 * space-separated parameters, and collects the exit code plus stdout and stderr in buffers sized
 * by bufferSize. execute logs the request and builds the command line "sudo <helper> <script>
 * [params...]". It hands that line and the two buffers to ProcessExecutor, then copies the results
 * into the output fields. A missing helper or script aborts with IllegalArgumentException before
 * anything runs. Exceptions collected during execution are rethrown only after the output fields
 * are set.
 */
package de.galvimex.starface.module.core.runtime.functions.system;

import de.starface.ch.support.SupportLog;
import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.commons.io.CircularByteArrayOutputStream;
import de.galvimex.starface.db.helpers.Defaults;
import de.galvimex.starface.db.helpers.runtime.ExecutionResult;
import de.galvimex.starface.db.helpers.runtime.ProcessExecutor;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;

import javax.annotation.Nullable;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.lang3.StringUtils;

@Function(name = "ExecuteAsRoot",
        modifiesCalls = true,
        description = "Executes an external program and returns the output of the executed script up to a maximum size.")
public class ExecuteAsRoot implements IBaseExecutable {

    private static final int DEFAULT_BUFFER_SIZE = 1024;
    private static final String EXECUTE_AS_ROOT_SCRIPT = "execute-as-root.sh";
    private static final String SUDO_CMD = "sudo";

    private final SupportLog supportLog = StarfaceComponentProvider.getInstance().fetch(SupportLog.class);

    @InputVar(
            type = VariableType.SHELL_SCRIPT_FILE,
            label = "Script",
            description = "Shell script file to execute.",
            valueByValueAllowed = false)
    public String commandFile = "";

    @InputVar(
            label = "Parameters",
            description = "Command-line parameters for the shell script.")
    public String parameters = "";

    @InputVar(
            label = "Max output length",
            description = "Maximum output length in bytes.")
    public int bufferSize = DEFAULT_BUFFER_SIZE;

    @OutputVar(
            label = "Output",
            description = "Collected output from the standard output of the execution.")
    public String output = "";

    @OutputVar(
            label = "Error",
            description = "Collected output from the standard error of the execution.")
    public String errorOutput = "";

    @OutputVar(
            label = "Exit code",
            description = "Exit code of the script execution. Values other than 0 indicate" +
                    " abnormal execution depending on the executed application.")
    public int resultCode;


    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {

        logCommand(context);
        // The command line is built in order: sudo, then the helper script, then the module's
        // script, then the parameters.
        CommandLine cl = new CommandLine(SUDO_CMD);

        File executeAsRootScriptFile = new File(Defaults.getAbsolutePathForSystemScript(EXECUTE_AS_ROOT_SCRIPT));

        // The helper script is resolved to an absolute system-script path and must exist on disk,
        // otherwise execution stops here.
        if (executeAsRootScriptFile.exists()) {
            cl.addArgument(String.valueOf(executeAsRootScriptFile.getAbsoluteFile()));
        } else {
            throw new IllegalArgumentException("Central execution script doesn't exist");
        }

        // Returns null when commandFile is empty, cannot be found as a resource, or is not a
        // regular file.
        String scriptFilePath = getResourceFilepath(context, commandFile);
        if(scriptFilePath == null){
            throw new IllegalArgumentException("Script file doesn't exist");
        }
        cl.addArgument(scriptFilePath);

        // Splits on single spaces, so "-v  x" gives "-v", "", "x" with an empty argument in the
        // middle. An empty string splits to one empty element, which is why the equals("") check
        // below is needed to add no arguments.
        String[] params = parameters.split(" ");

        if (!parameters.equals("") && params.length > 0) {
            cl.addArguments(params);
        }

        CircularByteArrayOutputStream errOut = null;
        CircularByteArrayOutputStream stdOut = null;

        // Create Output-Stream, if bufferSize is > 0.
        if (bufferSize > 0) {
            errOut = new CircularByteArrayOutputStream(bufferSize);
            stdOut = new CircularByteArrayOutputStream(bufferSize);
        }

        // Execute application
        ExecutionResult result = ProcessExecutor.executeCommandQuietly(cl, errOut, stdOut);
        this.resultCode = result.getExitCode();

        if (stdOut != null && errOut != null) {
            output = new String(stdOut.toByteArray());
            errorOutput = new String(errOut.toByteArray());
        }

        // Throws the first collected exception; resultCode, output and errorOutput are already set
        // at that point.
        if (!result.getExceptions().isEmpty()) {
            for(Exception e : result.getExceptions()) {
                throw e;
            }
        }
    }

    private void logCommand(IRuntimeEnvironment context) {
        context.getLog().debug("Executing root-script : " + commandFile);

        getSupportLogChannel(context);
        // Records the module instance name and the script name in the support log before anything
        // is executed.
        supportLog.writeLogEntryInfo("----", "Module \"" + context.getInvocationInfo().getModuleInstance().getName() + "\" executes root-script: " + commandFile);
    }

    /**
     * Returns the caller's channel name for an AGI context that has one, otherwise "".
     */
    private String getSupportLogChannel(IRuntimeEnvironment context) {
        if (context instanceof IAGIRuntimeEnvironment) {
            IAGIRuntimeEnvironment agiContext = (IAGIRuntimeEnvironment) context;
            if (agiContext.getCallerChannelName() != null) {
                return agiContext.getCallerChannelName();
            }
        }
        return "";
    }

    @Nullable
    private String getResourceFilepath(IRuntimeEnvironment context, String resource) {
        if (!StringUtils.isEmpty(resource)) {
            File ret = context.findResourceFile(resource);
            if (ret != null && ret.exists() && ret.isFile()) {
                return ret.getAbsolutePath();
            }
        }
        return null;
    }
}
