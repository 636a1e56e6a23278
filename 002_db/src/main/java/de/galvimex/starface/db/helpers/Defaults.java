package de.galvimex.starface.db.helpers;

import de.galvimex.starface.db.helpers.runtime.ProcessExecutor;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.exec.CommandLine;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Offers constants and methods to get paths etc. to important resources.
 * Mind that paths and such are predefined.
 */
public final class Defaults {

    protected static final Logger log = LogManager.getLogger(Defaults.class);

    /**
     * The path of the StarFace server's system scripts folder.
     * Example: /opt/tomcat/webapps/starface/WEB-INF/system-scripts
     */
    public static String SF_SYSTEM_SCRIPTS_FOLDER = SystemUtils.getWebInfDir().getAbsolutePath() + "/system-scripts/";

    public static final String POSTGRES_VERSION = "15";

    /**
     * The local test mode of a developer machine (extra demo entries in the designer); off.
     */
    public static final boolean TESTMODE_LOCAL = false;


    /**
     * Senf is a scrambled file that stores generated credentials.
     */
    public static class Senf {

        /**
         * The pathless names of the senf scripts on the StarFace server.
         */
        private static final String ACTIVATE_STARFACE_SENF = "activateStarfaceSenf.sh";
        private static final String GET_STARFACE_SENF      = "getStarfaceSenf.sh";

        /**
         * Five seconds in milliseconds, as passed to ProcessExecutor.executeCommand.
         */
        private static final long execTimout5S = 5000;

        /**
         * Extract the contents of the senf file and return it as a readable string.
         */
        public static String getStarfaceSenf() {
            // Stays empty if any step fails, because the exception is logged and not rethrown.
            String                 starfaceSenf = "";
            try {
                String       line;
                List<String> response = new ArrayList<>();
                CommandLine  command  = makeSudoCommandLine(GET_STARFACE_SENF);

                String backupStarfaceSenfResponse = ProcessExecutor.execToString(command);
                BufferedReader br = new BufferedReader(new StringReader(backupStarfaceSenfResponse));
                // Lines are joined again with '\n', so every line, the last included, ends with a
                // newline, and CRLF output comes back as LF.
                while ((line = br.readLine()) != null) {
                    response.add(line);
                }

                for (String parsedLine : response) {
                    starfaceSenf += parsedLine + "\n";
                }

                br.close();
            } catch (Exception e) {
                // The script name serves as the log message.
                log.warn(GET_STARFACE_SENF, e);
            }

            return starfaceSenf;
        }

        /**
         *  
         * Activates the starface senf.
         * @param file name of senf file to activate.
         * @return true if activation was successful, otherwise false.
         */
        public static boolean activateStarfaceSenf(String file) {
            // The file path is passed to the activation script as its argument.
            return executeStarfaceSenfCommand(ACTIVATE_STARFACE_SENF, file);
        }

        private static boolean executeStarfaceSenfCommand(String commandToExec, String... arguments) {
            try {
                CommandLine command  = makeSudoCommandLine(commandToExec, arguments);
                // Success means exit code 0; any other code or an exception yields false.
                int retValue = ProcessExecutor.executeCommand(command, log, Level.INFO, execTimout5S);
                return 0 == retValue;
            } catch (Exception e) {
                log.warn(commandToExec, e);
                return false;
            }
        }
    }

    /**
     * Predefined Kamailio related constants.
     */
    public static class Kamailio {

        /**
         * Pathless script names; resolve them with getAbsolutePathForSystemScript.
         */
        public static final String SCRIPT_CHANGE_OWNER_OF_TABLE             = "changeOwnerOfTableToKamailio.sh";
        public static final String SCRIPT_GRANT_PERMISSIONS_PUBLIC_SCHEMA   = "grantPermissionsToKamailio.sh";
    }

    /**
     * Telephony hardware (ISDN/analog cards).
     */
    public static class Wire {

        /**
         * Kernel drivers of the DAHDI telephony cards.
         */
        private static final Set<String> DAHDI_DRIVERS = Set.of("wct4xxp", "wcte43x", "wcte13xp", "wcte12xp",
                "wcte11xp", "wct1xxp", "wctdm", "wctdm24xxp", "wcaxx", "wcb4xxp", "wcfxo", "wctc4xxp", "tor2",
                "pciradio", "xpp_usb", "dahdi_dynamic");

        /**
         * @return true if the card driver is a DAHDI driver, e.g. "wct4xxp"
         */
        public static boolean isDahdiDriver(String driver) {
            return driver != null && DAHDI_DRIVERS.contains(driver.trim());
        }
    }

    /**
     * Gets the path of a StarFace system script. <br/>
     * <b>DO NOT</b> use this with user input! <br/>
     * You should use {@link CommandLine} to generate a sudo command to execute the script.
     */
    public static String getAbsolutePathForSystemScript(String script) {
        // Plain concatenation with no separator added; this works because the folder constant ends
        // in '/'.
        return SF_SYSTEM_SCRIPTS_FOLDER + script;
    }

    /**
     * The {@link CommandLine} is the perferred way to run system commands, if possible.<br/>
     * This is because the respective exec call is parsing the command and arguments correctly. <br/>
     * Simply using {@link Runtime#getRuntime()#exec} will probably yield unpredictable results on user input.
     */
    public static CommandLine makeSudoCommandLine(String script) {
        // Runs the script through sudo with no arguments; CommandLine.parse splits the string on
        // whitespace.
        return CommandLine.parse("sudo " + getAbsolutePathForSystemScript(script));
    }

    /**
     * The {@link CommandLine} is the perferred way to run system commands. <br/>
     * This is because the respective exec call is parsing the command and arguments correctly. <br/>
     * Simply using {@link Runtime#getRuntime()#exec} will probably yield unpredictable results on user input.
     * @deprecated the parameters are appended to the command string instead of
     * being added as separate arguments.
     */
    @Deprecated
    public static CommandLine makeSudoCommandLine(String script, String... params) {
        // The parts are joined into one string and then split again by CommandLine.parse, so an
        // unquoted parameter containing spaces reaches the script as several arguments.
        return CommandLine.parse(makeSudoCommandString(script, params));
    }

    /**
     * The {@link CommandLine} is the perferred way to run system commands. <br/>
     * This is because the respective exec call is parsing the command and arguments correctly. <br/>
     * Simply using {@link Runtime#getRuntime()#exec} will probably yield unpredictable results on user input. <br/>
     * <br/>
     * PLEASE NOTE: to get the best possible results, please use {@link #makeSudoCommandLine} !!
     * @deprecated the parameters are appended to the command string instead of
     * being added as separate arguments.
     */
    @Deprecated
    public static String makeSudoCommandString(String script, String... params) {
        // Example: script "a.sh" with params "x" and "y" gives "sudo " + scripts folder + "a.sh x
        // y"; with no params only the sudo prefix and the path remain.
        return Arrays.stream(params)
                     .map(param -> " " + param)
                     .collect(Collectors.joining("", "sudo " + getAbsolutePathForSystemScript(script), ""));
    }
}
