/*
 * Uploads one local file to a remote SFTP server, opening a new SSH session for each call with
 * user name and password on port 22. The destination folder defaults to the user's home and is
 * created if it is missing, one level deep. With secureCopy the file is first written into a fixed
 * sub-folder of the destination, then renamed into place, and the sub-folder is removed. The
 * successful output becomes true only when every step completes; errors are logged, and the
 * finally block closes channel and session.
 */
package de.galvimex.starface.module.core.runtime.functions.net;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.io.FileFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Connects to an SFTP(SSH) server and uploads the passed file.
 * 
 */
@Function(description = "Stores a local file on an external SFTP(SSH) server.")
public class SFtpStore extends FileFunction {

	@InputVar(label = "Host", description = "IP address or DNS name of the SSH server.")
	public String sshHost;

	@InputVar(label = "User name", description = "Name of the SSH user.")
	public String username;

	@InputVar(label = "Password", description = "Password of the SSH user.")
	public String password;

	@InputVar(label = "Target folder", description = "Destination folder name on server. If omitted, the file will be put in the home directory of the user. If the folder does not exist, the module will try to create it (only one sub-folder is possible).")
	public String destinationFolder;

	@InputVar(label = "Local file", description = "Local file to upload to the server.")
	public String localFile;

	@InputVar(label = "Secure copy", description = "Copy file into temporary sub-folder and move afterwards into target folder.")
	public boolean secureCopy;

	@OutputVar(label = "Success", description = "True if the file was successfully stored in the remote location.")
	public boolean successful;

	@Override
	public void execute(final IRuntimeEnvironment context) throws IOException {
		// check for local file
		final File sourceFile = this.createFilePath(context, this.localFile);
		// do nothing if local file does not exist
		if (!sourceFile.exists() || sourceFile.isDirectory() || !sourceFile.canRead()) {
			context.getLog().debug("Cannot read source file. Omits upload.");
			return;
		}

		final JSch jsch = new JSch();
		final String filename = sourceFile.getName();
		Session session = null;
		ChannelSftp channel = null;
		try {
			context.getLog().debug("connecting to: " + this.sshHost);

			session = jsch.getSession(this.username, this.sshHost, 22);
			session.setServerAliveInterval(60000);
			session.setServerAliveCountMax(1);
			session.setUserInfo(new SFtpUserInfo(this.password));
			final Properties config = new Properties();
			config.setProperty("StrictHostKeyChecking", "no");

			session.setConfig(config);
			session.connect();

			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect();

			if (StringUtils.isBlank(this.destinationFolder)) {
				// Overwrites the input field with the absolute home path, so the later transfer
				// log shows where the file went.
				this.destinationFolder = channel.getHome();
			}

			try {
				channel.cd(this.destinationFolder);
			} catch (final SftpException e) {
				// Status 2 is the SFTP no-such-file code, and only then is the folder created,
				// with a single mkdir. A target a/b whose parent a is also missing therefore fails
				// through the SftpException handler. Any other cd error ends the call without
				// success.
				if (e.id == 2) {
					channel.mkdir(this.destinationFolder);
					channel.cd(this.destinationFolder);
					context.getLog().info("created RemoteFolder: " + this.destinationFolder);
				} else {
					context.getLog().error("RemoteFolder: " + e.getMessage());
					return;
				}
			}

			final String tmpDir = "temp0980980978098";
			if (this.secureCopy) {
				channel.mkdir(tmpDir);
				// put below writes relative to the current directory, so in this mode it targets
				// the temporary sub-folder.
				channel.cd(tmpDir);
			}
			context.getLog().debug("transferfing file: " + filename + " to: " + this.destinationFolder);
			try (FileInputStream inputStream = new FileInputStream(sourceFile)) {
				channel.put(inputStream, filename);
			}
			if (this.secureCopy) {

				// the absolute path of the destination: the channel is in its temporary folder
				final String remoteFolder = StringUtils.removeEnd(channel.pwd(), "/" + tmpDir);
				final String targetFilePath = remoteFolder + "/" + filename;

				final String tempDirPath = remoteFolder + "/" + tmpDir;
				final String tempFilePath = tempDirPath + "/" + filename;

				// The rename moves the finished file from the sub-folder into the destination. The
				// rmdir that follows succeeds because the sub-folder is then empty.
				channel.rename(tempFilePath, targetFilePath);

				channel.rmdir(tempDirPath);
			}
			this.successful = true;
		} catch (final JSchException e) {
			context.getLog().error("Error in SSH-connection: " + e.getMessage());
		} catch (final SftpException e) {
			context.getLog().error("Error while file transfer: " + e.getMessage());
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
			if (session != null) {
				session.disconnect();
			}
		}
	}

}
