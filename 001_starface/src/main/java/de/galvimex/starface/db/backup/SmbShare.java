package de.galvimex.starface.db.backup;

import de.galvimex.starface.db.helpers.runtime.ProcessExecutor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Windows/SMB share, mounted with mount.cifs through sudo on a fresh temporary directory.
 */
public class SmbShare {

	private static final Logger log = LogManager.getLogger(SmbShare.class);

	private static final long TIMEOUT_MILLIS = 60000;

	private final String host;
	private final String share;
	private final String user;
	private final String password;
	private final String security;
	private File mountDir;

	private SmbShare(String host, String share, String user, String password, String security) {
		this.host = host;
		this.share = share;
		this.user = user;
		this.password = password;
		this.security = security;
	}

	/**
	 * @param user the user, "workgroup/user" for a domain user
	 * @param smbSec the mount.cifs security mode, e.g. "ntlmssp"
	 */
	public static SmbShare buildShareFromValues(String host, String share, String user, String password, String smbSec) {
		return new SmbShare(host, share, user, password, smbSec);
	}

	/**
	 * Mounts the share on a new directory (see {@link #getMountDir()}). The credentials reach
	 * mount.cifs through a credentials file readable by the owner only, deleted after the mount.
	 */
	public void mount() throws IOException {
		File dir = Files.createTempDirectory("smb-").toFile();
		File credentials = Files.createTempFile("smb-", ".cred", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))).toFile();
		try {
			// "workgroup/user" is split into the domain and the user name
			String[] domainAndUser = user.split("/", 2);
			String content = domainAndUser.length == 2
					? "domain=" + domainAndUser[0] + "\nusername=" + domainAndUser[1]
					: "username=" + user;
			FileUtils.writeStringToFile(credentials, content + "\npassword=" + password + "\n", StandardCharsets.UTF_8);
			CommandLine command = new CommandLine("sudo").addArgument("mount").addArgument("-t").addArgument("cifs")
					.addArgument("//" + host + "/" + share, false).addArgument(dir.getAbsolutePath(), false)
					.addArgument("-o").addArgument("credentials=" + credentials.getAbsolutePath() + ",sec=" + security, false);
			ProcessExecutor.executeCommand(command, log, Level.DEBUG, TIMEOUT_MILLIS);
			mountDir = dir;
		} catch (IOException e) {
			dir.delete();
			throw e;
		} finally {
			credentials.delete();
		}
	}

	/**
	 * @return the directory the share is mounted on; null before a successful {@link #mount()}
	 */
	public File getMountDir() {
		return mountDir;
	}

	public static void umount(File mountDir) throws IOException {
		CommandLine command = new CommandLine("sudo").addArgument("umount").addArgument(mountDir.getAbsolutePath(), false);
		ProcessExecutor.executeCommand(command, log, Level.DEBUG, TIMEOUT_MILLIS);
	}
}
