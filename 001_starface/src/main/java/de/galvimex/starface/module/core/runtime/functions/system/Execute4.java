/*
 * Runs a user-supplied command in one of three ways chosen by executeAs: as a shell command
 * through a sudo helper script, as an Asterisk dialplan application on the caller's channel, or as
 * an Asterisk CLI command. execute stores the runtime context in a field, logs the command to the
 * module log and the support log, dispatches on executeAs and then logs the elapsed time. The
 * shell path drains stdout and stderr on executor threads into buffers sized by bufferSize. The
 * two Asterisk paths fetch platform components from the context provider instead. Results land in
 * the public output, errorOutput and resultCode fields, which are annotated as output variables.
 */
package de.galvimex.starface.module.core.runtime.functions.system;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.ch.processing.callactions.CallActions;
import de.starface.ch.support.SupportLog;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.concurrent.ExecutorComponent;
import de.galvimex.commons.io.CircularByteArrayOutputStream;
import de.galvimex.starface.db.helpers.Defaults;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@Function(
        name = "Execute",
        modifiesCalls = true,
        description = "Executes an external program, an Asterisk dialplan application, " +
                "or an Asterisk CLI command, and returns the output of the executed command up to a maximum size."
)
public class Execute4 implements IBaseExecutable {

    /**
     * Default for bufferSize, so each captured shell stream is sized to 1024 bytes unless the
     * caller sets another limit.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    /**
     * This and the next two constants are the only values offered for executeAs; execute compares
     * against them ignoring case.
     */
    private static final String SHELL_COMMAND = "Shell Command";
    private static final String ASTERISK_APPLICATION_COMMAND = "Asterisk Application Command";
    private static final String ASTERISK_CLI_COMMAND = "Asterisk CLI Command";

    private final SupportLog supportLog = StarfaceComponentProvider.getInstance().fetch(SupportLog.class);

    /**
     * Only the two Asterisk strings select an Asterisk path; any other value, including an empty
     * or misspelled one, runs the command as a shell command.
     */
    @InputVar(
            label = "Execute as",
            description = "Defines whether to execute the command as a shell command, as an Asterisk dialplan application or as an Asterisk CLI command.\nAsterisk application commands require an active channel." +
                    "The list of supported Asterisk dialplan applications can be found at https://wiki.asterisk.org/wiki/display/AST/Asterisk+16+Dialplan+Applications" +
                    " or by executing the 'core show applications' CLI command.\nAsterisk CLI Commands (e.g.: 'core show channels') do not require an active channel and can " +
                    "return an output string depending on the CLI command executed. A list of Asterisk CLI commands can be found by executing the 'help' CLI command.",
            possibleValues = {SHELL_COMMAND, ASTERISK_APPLICATION_COMMAND, ASTERISK_CLI_COMMAND}
    )
    public String executeAs = SHELL_COMMAND;

    @InputVar(
            label = "Command",
            description = "Command line to execute.\n" +
                    "For dialplan applications, the format is 'Application(arg1,arg2,...)'," +
                    "e.g.: 'MeetMe(ConfRoomNum,1dxA)'." +
                    "A literal comma inside an argument can be escaped by preceding it with two backslashes " +
                    "(e.g. 'SendDTMF(12\\\\,3,1000)')."
    )
    public String command = "";

    /**
     * Read only by the shell path: a value above 0 captures both streams, while 0 or a negative
     * value drains and discards them, leaving output and errorOutput as they were.
     */
    @InputVar(
            label = "Max output length",
            description = "Maximum output length (bytes). For Shell Commands only."
    )
    public int bufferSize = DEFAULT_BUFFER_SIZE;

    @OutputVar(
            label = "Output",
            description = "Returned output. Empty for Asterisk dialplan Application."
    )
    public String output = "";

    @OutputVar(
            label = "Error output",
            description = "Error output of process. Shell Commands only."
    )
    public String errorOutput = "";

    /**
     * Set to the process exit code on the shell path and to -10 or -11 on the application path's
     * failures; the CLI path and a dispatched application leave it at its default of 0.
     */
    @OutputVar(
            label = "Return code",
            description = "Return code. Values other than 0 indicate abnormal execution depending on the application executed.\n" +
                    "For dialplan applications the error codes are -2 (application not found), -10 (no active channel) " +
                    "and -11 (command cannot be parse)."
    )
    public int resultCode;

    /**
     * Stored at the start of execute so the private helpers can reach the logger and the provider;
     * none of them may run before execute has set it.
     */
    private IRuntimeEnvironment context;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        this.context = context;

        logCommand(context);

        long startTime = System.currentTimeMillis();
        // Only the two Asterisk strings are tested; everything else falls through to the shell
        // branch.
        if (executeAs.equalsIgnoreCase(ASTERISK_APPLICATION_COMMAND)) {
            executeAsteriskApplicationCommand();
        } else if (executeAs.equalsIgnoreCase(ASTERISK_CLI_COMMAND)) {
            executeAsteriskCLICommand();
        } else {
            executeShellCommand();
        }
        context.getLog().debug("Execution took " + (System.currentTimeMillis() - startTime) + " ms");
    }

    private void logCommand(IRuntimeEnvironment context) {
        context.getLog().debug("Executing " + executeAs + ": " + command);
        // Additionally, write the execute command to the support log
        String name = context.getInvocationInfo().getModuleInstance().getName();
        String logText = String.format("Module \"%s\" executes %s: %s", name, executeAs, command);

        String supportLogChannel = Optional.of(context)
                .filter(IAGIRuntimeEnvironment.class::isInstance)
                .map(IAGIRuntimeEnvironment.class::cast)
                .map(IAGIRuntimeEnvironment::getCallerChannelName)
                .orElse("");

        // Writes the module instance name, mode and full command text to the support log on every
        // execution, whichever path follows.
        supportLog.writeLogEntryInfo("----", logText);
    }

    private void executeShellCommand() throws Exception {

        // Wraps the helper script in a sudo command line and passes the whole command string to it
        // as one argument.
        Process proc = this.exec(Defaults.makeSudoCommandLine("module-execute.sh").addArgument(command).toStrings());

        // The command text is also written to the process's stdin, and stdin is closed right
        // after, so the script reads end of input instead of waiting for more.
        proc.getOutputStream().write(command.getBytes());
        proc.getOutputStream().close();

        // Both branches drain stdout and stderr concurrently while waitFor blocks, because an
        // undrained pipe can fill up and stall the process.
        if (bufferSize > 0) {

            ExecutorService executor = this.fetchExecutorService(this.context);
            // Counts down once per copy task, so reaching zero means both streams are fully
            // copied.
            CountDownLatch countdown = new CountDownLatch(2);

            CircularByteArrayOutputStream stdOut = this.newCircularByteArrayOutputStream(bufferSize);
            CircularByteArrayOutputStream errOut = this.newCircularByteArrayOutputStream(bufferSize);

            this.copyStream(executor, proc.getInputStream(), stdOut, countdown);
            this.copyStream(executor, proc.getErrorStream(), errOut, countdown);

            // Blocks until the process exits; the copy tasks may still be flushing at that point,
            // which is why the latch is awaited next.
            this.resultCode = proc.waitFor();

            // Waits at most 10 seconds for both copies. The boolean result is ignored, so after a
            // timeout whatever the buffers hold so far is read.
            countdown.await(10, TimeUnit.SECONDS);

            // Decoded with the platform default charset.
            output = new String(stdOut.toByteArray());
            errorOutput = new String(errOut.toByteArray());

        } else {
            ExecutorService executor = this.fetchExecutorService(this.context);
            CountDownLatch countdown = new CountDownLatch(2);
            // A sink that drops every byte, shared by both copy tasks, so output is consumed
            // without being stored.
            OutputStream discard = new OutputStream() {
                @Override
                public void write(int b) {
                }
            };

            this.copyStream(executor, proc.getInputStream(), discard, countdown);
            this.copyStream(executor, proc.getErrorStream(), discard, countdown);

            // Unlike the capturing branch, this branch does not await the latch; the copy tasks
            // may still be running when the method returns.
            this.resultCode = proc.waitFor();
        }
    }

    private void executeAsteriskApplicationCommand() throws Exception {

        // Executing asterisk application command
        String channelName;

        // The cast throws when the context is not an AGI environment, and getCallerChannelName may
        // throw too; either way no channel is available, so resultCode becomes -10 and nothing is
        // executed.
        try {
            // An active channel is needed to execute asterisk application commands.
            channelName = ((IAGIRuntimeEnvironment) this.context).getCallerChannelName();
        } catch (Exception e) {
            String message = "Execute: No active channel exists. Execute as " + executeAs + " " +
                    "cannot operate without an active channel.";
            this.context.getLog().error(message);
            this.resultCode = -10;
            return;
        }

        // An asterisk application command consists of the actual Asterisk command (app) and
        // its argument, optional
        String asteriskCommand = StringUtils.substringBefore(command, "(");
        // The parse below accepts "Name" or "Name(...)". For example, "SendDTMF(12,3)" gives
        // command "SendDTMF" and parameters "12,3", and "Answer" gives "Answer" with null
        // parameters. "Dial(x" lacks a closing parenthesis and "(x)" has a blank name, so both
        // fail and set -11.
        String asteriskParameters;

        boolean isSuccessfullyParsed;

        // Checks if the parsed asterisk command is an empty string
        if (StringUtils.isNotBlank(asteriskCommand)) {
            // If the command has an argument...
            if (!asteriskCommand.equals(command)) {
                // ...then check if it has the right syntax for an argument
                if (!command.startsWith(asteriskCommand + "(") || !command.endsWith(")")) {
                    // Reached when text follows the name without the expected parenthesis pair,
                    // e.g. "Dial(x" or "Dial(x)y".
                    isSuccessfullyParsed = false;
                    asteriskParameters = null;
                } else {
                    // Parameters are taken between the first "(" and the last ")", so inner
                    // parentheses are kept: "A(b(),c)" yields "b(),c".
                    isSuccessfullyParsed = true;
                    // Remove parentheses from the argument
                    asteriskParameters = StringUtils.substringBeforeLast(
                            StringUtils.substringAfter(command, "("),
                            ")");
                }
            } else {
                // If the command doesn't have an argument, then it was parsed successfully
                isSuccessfullyParsed = true;
                asteriskParameters = null;
            }
        } else {
            // If empty string was parsed as a command, then it was not parsed successfully
            isSuccessfullyParsed = false;
            asteriskParameters = null;
        }

        if (!isSuccessfullyParsed) {
            this.context.getLog().error("Cannot parse this Asterisk Application Command: " + command + ". Please check the syntax to " +
                    "ensure that it is correct; AppCommand(param1,param2(),...)");
            // -11 marks a syntax failure; nothing is sent to Asterisk.
            this.resultCode = -11;
            return;
        }

        // Actual execution of the asterisk command
        this.context.provider().fetch(ModuleBusinessObject.class)
                .executeAsteriskApplicationCommand(channelName, asteriskCommand, new String[]{asteriskParameters});
    }

    /**
     * Sends the CLI command with a fresh random UUID as its identifier and joins the returned
     * lines with "\n". For example, ["a","b"] becomes "a\nb". A null or empty result leaves output
     * unchanged, so it stays "" unless set earlier.
     */
    private void executeAsteriskCLICommand() {
        // Perform the actual execution of a CLI command

        // Generate a call ID for the CLI command execution
        List<String> result = this.context.provider().fetch(CallActions.class)
                .sendCommandActionForResultList(command, UUID.randomUUID().toString());

        // Generate an output string that is compatible with the generic output variable field
        if (result != null && !result.isEmpty()) {
            StringBuilder resultBuilder = new StringBuilder();
            resultBuilder.append(result.get(0));
            for (int i = 1; i < result.size(); i++) {
                resultBuilder.append("\n" + result.get(i));
            }
            output = resultBuilder.toString();
        }
    }

    /**
     * Submits one background copy from in to out. An IOException is swallowed, and countDown runs
     * in finally, so the latch is released even when the copy fails.
     */
    void copyStream(ExecutorService executor, InputStream in, OutputStream out, CountDownLatch countdown) {
        Runnable command = () -> {
            try {
                IOUtils.copy(in, out);
            } catch (IOException ignore) {
            } finally {
                countdown.countDown();
            }
        };
        executor.execute(command);
    }

    /**
     * Uses the array form of Runtime.exec, so the elements are passed as separate arguments and no
     * shell splits them.
     */
    Process exec(String[] command) throws IOException {
        return Runtime.getRuntime().exec(command);
    }

    /**
     * Uses the platform's scheduled executor for the stream copy tasks.
     */
    ExecutorService fetchExecutorService(IRuntimeEnvironment context) {
        return context.provider().fetch(ExecutorComponent.class).getScheduledExecutorService();
    }

    /**
     * Package-private factory for the capture buffers, sized to the given byte count.
     */
    CircularByteArrayOutputStream newCircularByteArrayOutputStream(int bufferSize) {
        return new CircularByteArrayOutputStream(bufferSize);
    }
}
