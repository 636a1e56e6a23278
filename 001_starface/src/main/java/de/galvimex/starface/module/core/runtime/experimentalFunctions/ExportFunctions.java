/*
 * Static helpers that run module functions from plain Java. Each builds the function object, fills
 * its public input fields, calls execute with the caller's context and reads back the output
 * field. They cover free-space lookup, e-mail sending, and SMB mounting and unmounting. Only the
 * second calculateFreeSpace overload and createMount catch exceptions; the others let them
 * propagate.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.functions.io.GetFreeSpace;
import de.galvimex.starface.module.core.runtime.functions.io.SMBMount;
import de.galvimex.starface.module.core.runtime.functions.io.Umount2;
import de.galvimex.starface.module.core.runtime.functions.net.Email;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportFunctions {

    private static Logger log = LogManager.getLogger(ExportFunctions.class);

    /**
     * Asks GetFreeSpace for gigabytes, so the value returned is in GB.
     */
    public static double calculateFreeSpace(IRuntimeEnvironment context) throws Exception {

        GetFreeSpace getFreeSpace = new GetFreeSpace();
        getFreeSpace.returnIn = "gigabytes";
        getFreeSpace.execute(context);
        return getFreeSpace.freeSpace;
    }

    /**
     * Never throws: any failure is logged as a warning through the context log, and
     * defaultOnFailure is returned instead.
     */
    public static double calculateFreeSpace(IRuntimeEnvironment context, double defaultOnFailure) {
        try {
            return ExportFunctions.calculateFreeSpace(context);
        } catch (Exception e) {
            context.getLog().warn("Exception occurred while calculating free space", e);
            return defaultOnFailure;
        }
    }

    /**
     * Shorthand that sends with mail branding enabled.
     */
    public static boolean sendEMail(IRuntimeEnvironment context, String subject, String text, String recipient) throws Exception
    {
        return sendEMail(context, subject, text, recipient, true);
    }

    /**
     * Send an e-mail to the given address (recipient)
     */
    public static boolean sendEMail(IRuntimeEnvironment context, String subject, String text,
                                    String recipient, boolean mailBrandingFlag) throws Exception {

        Email mail = new Email();
        mail.to = recipient;
        mail.fromName = "admin@localhost";
        mail.subject = subject;
        mail.text = text;
        mail.mailBrandingFlag = mailBrandingFlag;
        mail.attachments = new ArrayList<>();
        mail.execute(context);
        // Returns Email's successful flag as execute left it.
        return mail.successful;
    }

    /**
     * Exceptions from SMBMount are logged and swallowed, so the caller sees a failure only through
     * the returned mountDir, which holds whatever SMBMount left there. The password is left out of
     * the debug line.
     */
    public static String createMount(IRuntimeEnvironment context, String host, String shareName, String user, String password, String smbSec) {

        if (log.isDebugEnabled()) {
            log.debug("Trying to mount host:=[" + host + "], shareName=[" + shareName + "], user=[" + user + "], smbSec=[" + smbSec + "]");
        }

        SMBMount mount = new SMBMount();
        mount.host = host;
        mount.shareName = shareName;
        mount.user = user;
        mount.password = password;
        mount.smbSec = smbSec;


        try {
            mount.execute(context);
        } catch (Exception e) {
            log.error("An exception was thrown while mount the smb Share: ", e);
        }

        return mount.mountDir;
    }

    /**
     * Unlike createMount, failures from Umount2 propagate to the caller.
     */
    public static void unmountSmbShare(IRuntimeEnvironment context, String mountDir) throws Exception {
        Umount2 umount = new Umount2();
        umount.mountPath = mountDir;

        umount.execute(context);
    }
}
