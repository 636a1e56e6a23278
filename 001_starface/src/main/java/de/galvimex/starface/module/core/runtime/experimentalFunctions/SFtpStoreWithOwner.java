/*
 * Uploads a local file to an SSH server over SFTP and sets the remote owner by running chown on a
 * separate exec channel. execute resolves and checks the local file, opens a password session on
 * port 22, changes into the target folder (the SFTP home when blank; created and chowned
 * recursively when missing) and puts the file there. With secureCopy set, the file is first
 * written into a fixed temporary subfolder, then renamed into the target folder, chowned, and the
 * temporary folder removed. JSch and SFTP errors are logged rather than thrown and leave
 * successful false. Channel and session are always disconnected in finally.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.io.FileFunction;
import de.galvimex.starface.module.core.runtime.functions.net.SFtpUserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Stores a local file on an external SFTP(SSH) server", visibility = Visibility.Private)
public class SFtpStoreWithOwner extends FileFunction {

    /**
     * Only the host name is taken from input; execute always connects on port 22.
     */
    @SuppressWarnings("PMD.SingularField")
    @InputVar(label = "Host", description = "IP address or DNS name of the SSH server")
    public String sshHost;
    @SuppressWarnings("PMD.SingularField")
    @InputVar(label = "Username", description = "Name of the SSH user")
    public String username;
    @SuppressWarnings("PMD.SingularField")
    @InputVar(label = "Password", description = "Password of the SSH user")
    public String password;
    /**
     * execute overwrites this field with the home path when it is blank, so after a run it holds
     * the folder actually used.
     */
    @SuppressWarnings("PMD.SingularField")
    @InputVar(label = "Target folder", description = "Destination folder name on server. If omitted, file will be put in the "
            + "home directory of the user. If the folder does not exsist, the module will try to create it (only one subfolder is possible).")
    public String destinationFolder;
    @SuppressWarnings("PMD.SingularField")
    @InputVar(label = "Local file", description = "Local file to upload on server")
    public String localFile;

    /**
     * Read twice in execute: before the upload to switch into the temporary folder, and after it
     * to move the file up and chown it.
     */
    @SuppressWarnings("unused")
    @InputVar(label = "SecureCopy", description = "Copy File into temporary sub-folder and move afterwards into target folder")
    public boolean secureCopy;

    /**
     * Quoted into the chown commands: the recursive one for a newly created folder, and, only with
     * secureCopy, the one for the uploaded file.
     */
    @SuppressWarnings("PMD.SingularField")
    @InputVar(label = "owner", description = "The owner of the copied file. If left blank, owner will be root")
    public String fileOwner = "root";

    /**
     * Set true only after every step has passed; an early return or a logged exception leaves it
     * false.
     */
    @SuppressWarnings("PMD.SingularField")
    @OutputVar(label = "Success", description = "'True' if the file was successfully stored in the remote location")
    public boolean successful;

    @Override
    public void execute(final IRuntimeEnvironment context) throws IOException {
        final File sourceFile = createFilePath(context, localFile);

        // A missing, directory or unreadable source ends the function before any connection is
        // opened.
        if (!sourceFile.exists() || sourceFile.isDirectory() || !sourceFile.canRead()) {
            context.getLog().debug("Cannot read source file. Omits upload.");
            return;
        }

        final JSch jsch = new JSch();

        final String filename = sourceFile.getName();
        Session session = null;
        ChannelSftp channel = null;

        try {
            context.getLog().debug("connecting to: " + sshHost);
            session = jsch.getSession(username, sshHost, 22);
            // Sends a keep-alive every 60000 ms; with a count max of 1, a single unanswered
            // keep-alive drops the session.
            session.setServerAliveInterval(60000);
            session.setServerAliveCountMax(1);
            session.setUserInfo(new SFtpUserInfo(password));

            final Properties config = new Properties();
            config.setProperty("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.connect();

            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();

            // The SFTP home is absolute, so the following cd succeeds without further creation.
            if (StringUtils.isBlank(destinationFolder)) {
                destinationFolder = channel.getHome();
            }
            try {
                channel.cd(destinationFolder);
            } catch (SftpException e) {
                // mkdir creates only one level, so a path whose parent is also missing fails again
                // here and reaches the outer SftpException catch.
                if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                    channel.mkdir(destinationFolder);
                    // The chown goes through a shell command on an exec channel because
                    // ChannelSftp.chown takes a numeric uid, not an owner name; it runs before the
                    // cd so the folder already has its owner.
                    final String command = "chown -R " + shellQuote(fileOwner) + " " + shellQuote(destinationFolder);
                    context.getLog().info(command);
                    execute(session, command);
                    channel.cd(destinationFolder);
                    context.getLog().info("created RemoteFolder: " + destinationFolder);
                } else {
                    context.getLog().error("RemoteFolder: " + e.getMessage());
                    return;
                }
            }

            // A relative name, so it is created inside the target folder that is now the current
            // directory.
            final String tmpDir = "temp0980980978098";

            if (secureCopy) {
                // mkdir fails when the folder already exists; stat tells an existing directory,
                // which is reused, from any other failure, which is rethrown. If stat itself
                // throws, that SftpException goes to the outer catch.
                try {
                    channel.mkdir(tmpDir);
                } catch (SftpException e) {
                    if (!channel.stat(tmpDir).isDir()) {
                        throw e;
                    }
                }
                channel.cd(tmpDir);
            }

            context.getLog().debug("transferfing file: " + filename + " to: " + destinationFolder);
            // put uses the bare file name, so the file lands in the current directory: the
            // temporary folder with secureCopy, the target folder otherwise.
            try (FileInputStream inputStream = new FileInputStream(sourceFile)) {
                channel.put(inputStream, filename);
            }

            if (secureCopy) {
                final String targetFilePath;
                String remoteFolder;
                // Goes back from the temporary folder to the target folder; pwd then gives its
                // absolute path.
                channel.cd("..");
                final String currentFolder = channel.pwd();
                // Dropping a trailing slash keeps the joined paths single-slashed, e.g. pwd "/"
                // gives remoteFolder "" and target "/report.csv", while "/home/u" gives
                // "/home/u/report.csv".
                if (currentFolder.endsWith("/")) {
                    remoteFolder = currentFolder.substring(0, currentFolder.length() - 1);
                } else {
                    remoteFolder = currentFolder;
                }
                targetFilePath = remoteFolder + "/" + filename;

                final String tempDirPath = remoteFolder + "/" + tmpDir;
                final String tempFilePath = tempDirPath + "/" + filename;

                // The rename makes the file appear in the target folder only once its upload has
                // completed.
                channel.rename(tempFilePath, targetFilePath);

                // Unlike the folder chown this is not recursive and touches only the moved file.
                final String command = "chown " + shellQuote(fileOwner) + " " + shellQuote(targetFilePath);
                context.getLog().info(command);
                execute(session, command);
                // rmdir only removes an empty folder; if it fails, the SftpException is logged at
                // the outer catch and successful stays false although the file was already moved.
                channel.rmdir(tempDirPath);
            }
            successful = true;
        } catch (JSchException e) {
            context.getLog().error("Error in SSH-connection: " + e.getMessage());
        } catch (SftpException e) {
            context.getLog().error("Error while file transfer: " + e.getMessage());
        } finally {
            // Both can still be null when the failure came before they were assigned; the channel
            // is closed before the session that carries it.
            if (channel != null) {
                channel.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
        }
    }

    // Runs the command on an exec channel of its own (a channel runs one command) and waits until it has ended
    private static void execute(final Session session, final String command) throws JSchException {
        final ChannelExec channelExec = (ChannelExec) session.openChannel("exec");
        channelExec.setCommand(command);
        channelExec.connect();
        try {
            // Polls every 50 ms until the remote command has ended and the server has closed the
            // channel.
            while (!channelExec.isClosed()) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can see it; waiting stops and the channel
            // is still disconnected.
            Thread.currentThread().interrupt();
        } finally {
            channelExec.disconnect();
        }
    }

    // Wraps a value in single quotes so the remote shell treats it as one literal argument
    private static String shellQuote(final String value) {
        // String.valueOf turns null into the text null; each single quote is closed, escaped and
        // reopened, so O'Brien becomes 'O'\''Brien'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
}
