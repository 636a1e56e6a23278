/*
 * Runs one file operation, chosen by the function field, on a remote SFTP server over a new SSH
 * session for each call. The session logs in with user name and password on port 22 and opens an
 * SFTP channel. The switch then maps each enum value to a single ChannelSftp call;
 * DELETE_FILES_FROM_DIR instead lists the directory and removes each entry. The successful output
 * is set only after the switch finishes without an exception. Connection and SFTP errors are
 * logged and not rethrown, and the finally block disconnects the channel before the session.
 */
package de.galvimex.starface.module.core.runtime.functions.net;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.io.FileFunction;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Connects to an SFTP(SSH) server and executes functions.
 * 
 */
@Function(description = "Executes functions on an external SFTP(SSH) server.")
public class SFtpFunctions extends FileFunction {

	/**
	 * The unary values DELETE_FILE, DELETE_DIRECTORY, CREATE_DIRECTORY and DELETE_FILES_FROM_DIR
	 * read only path1, while MOVE and RENAME use both paths.
	 */
	public enum FUNCTION {
		MOVE, RENAME, DELETE_FILE, DELETE_DIRECTORY, CREATE_DIRECTORY, DELETE_FILES_FROM_DIR
	}

	@InputVar(label = "Function", description = "The binary function to use. If the function is unary, it will always be applied to 'File1'. For the 'DELETE_DIRECTORY' function, the directory needs to be empty", valueByReferenceAllowed = false)
	public FUNCTION function = FUNCTION.RENAME;

	@InputVar(label = "Host", description = "IP address or DNS name of the SSH server.")
	public String sshHost;

	@InputVar(label = "User name", description = "Name of the SSH user.")
	public String username;

	@InputVar(label = "Password", description = "Password of the SSH user.")
	public String password;

	@InputVar(label = "File1", description = "Folder or file on server.")
	public String path1;

	@InputVar(label = "File2", description = "Folder or file on server.")
	public String path2;

	@OutputVar(label = "Success", description = "True if the function was successful.")
	public boolean successful;

	@Override
	public void execute(final IRuntimeEnvironment context) throws IOException {
		final JSch jsch = new JSch();
		Session session = null;
		ChannelSftp channel = null;
		try {
			context.getLog().debug("connecting to: " + this.sshHost);

			session = jsch.getSession(this.username, this.sshHost, 22);
			// A keepalive is sent every 60000 ms, and with a maximum count of 1 JSch drops the
			// session once a keepalive goes unanswered.
			session.setServerAliveInterval(60000);
			session.setServerAliveCountMax(1);
			session.setUserInfo(new SFtpUserInfo(this.password));
			final Properties config = new Properties();
			config.setProperty("StrictHostKeyChecking", "no");

			session.setConfig(config);
			session.connect();

			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect();

			switch (this.function) {
			// MOVE and RENAME both issue the SFTP rename request, which moves the entry when path2
			// lies in another directory.
			case MOVE:
				context.getLog().debug("moving: " + this.path1 + " to: " + this.path2);
				channel.rename(this.path1, this.path2);
				break;
			case RENAME:
				context.getLog().debug("renaming: " + this.path1 + " to: " + this.path2);
				channel.rename(this.path1, this.path2);
				break;
			case DELETE_FILE:
				context.getLog().debug("deleting file: " + this.path1);
				channel.rm(this.path1);
				break;
			case DELETE_DIRECTORY:
				context.getLog().debug("deleting dir: " + this.path1);
				channel.rmdir(this.path1);
				break;
			case CREATE_DIRECTORY:
				context.getLog().debug("creating dir: " + this.path1);
				channel.mkdir(this.path1);
				break;
			case DELETE_FILES_FROM_DIR:
				context.getLog().debug("deleting files from dir: " + this.path1);
				Vector<ChannelSftp.LsEntry> files;
				try {
					// If the listing fails, the error is only logged as a warning and successful
					// is set to true before returning; the finally block still closes the
					// connection.
					files = channel.ls(this.path1);
				} catch (final SftpException e) {
					context.getLog().warn("Delete files threw: "+e.getMessage());
					this.successful = true;
					return;
				}
				// Changing into the directory lets the bare names returned by ls resolve correctly
				// for rm and rmdir.
				channel.cd(this.path1);
				for (final ChannelSftp.LsEntry file : files) {
					// The listing includes the . and .. entries, which must not be removed.
					if (!StringUtils.equals(file.getFilename(), ".") && !StringUtils.equals(file.getFilename(), "..")) {
						context.getLog().debug("deleting file: " + file.getFilename());
						final SftpATTRS attributes = file.getAttrs();
						// Subdirectories go through rmdir, which only removes empty ones. A
						// non-empty subdirectory throws an SftpException that stops the loop and
						// leaves successful false, while entries removed before it stay deleted.
						if (attributes.isDir()) {
							channel.rmdir(file.getFilename());
						} else {
							channel.rm(file.getFilename());
						}
					}
				}
				break;
			default:
				break;
			}

			this.successful = true;
		} catch (final JSchException e) {
			context.getLog().error("Error in SSH-connection: " + e.getMessage(), e);
		} catch (final SftpException e) {
			context.getLog().error("Error while execution: " + e.getMessage(), e);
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
