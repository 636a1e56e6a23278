package de.galvimex.starface.module.core.runtime.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.galvimex.starface.TestStart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SFtpStore and SFtpFunctions against an SSH server with SFTP (Apache SSHD) on 127.0.0.1, port 22,
 * the port the blocks use.
 */
class SFtpBlocksTest {

	private static final String NET = "starface.net";

	/**
	 * Static, because the server's file system root must exist before the static setup runs and
	 * must last for the whole class.
	 */
	@TempDir
	static Path home;

	/**
	 * A fresh local directory for each test, holding the files to upload.
	 */
	@TempDir
	Path local;

	private static SshServer server;

	@BeforeAll
	static void startSshServer() throws Exception {
		TestStart.registry();
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(22);
		// Generates a host key for the server so SSH sessions can be set up.
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Only this user and password pair logs in. wrongPasswordFails relies on any other
		// password being refused.
		server.setPasswordAuthenticator((user, password, session) -> "sftpuser".equals(user) && "sftp-pw".equals(password));
		// Clients see home as "/", so "/upload/final.txt" on the server is home/upload/final.txt
		// here.
		server.setFileSystemFactory(new VirtualFileSystemFactory(home));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.start();
	}

	@AfterAll
	static void stopSshServer() throws Exception {
		server.stop(true);
	}

	@Test
	void storeWithSecureCopyThenRename() throws Exception {
		Path report = Files.writeString(local.resolve("report.txt"), "sum 42");
		try (BlockFlow flow = new BlockFlow()) {
			// Runs in order: store into "/upload" with secureCopy, rename the stored file to
			// final.txt, then store into the relative folder "reports". The rename can only
			// succeed if the first store left report.txt under its own name.
			flow.call(NET, "SFtpStore").in("sshHost", "127.0.0.1").in("username", "sftpuser").in("password", "sftp-pw")
					.in("destinationFolder", "/upload").in("localFile", report).in("secureCopy", true).out("successful", "stored")
					.then(NET, "SFtpFunctions").in("function", "RENAME").in("sshHost", "127.0.0.1").in("username", "sftpuser")
					.in("password", "sftp-pw").in("path1", "/upload/report.txt").in("path2", "/upload/final.txt").out("successful", "renamed")
					.then(NET, "SFtpStore").in("sshHost", "127.0.0.1").in("username", "sftpuser").in("password", "sftp-pw")
					.in("destinationFolder", "reports").in("localFile", report).in("secureCopy", true).out("successful", "storedRelative");

			Map<String, Object> out = flow.run();

			assertEquals(true, out.get("stored"));
			assertEquals(true, out.get("renamed"));
			assertEquals(true, out.get("storedRelative"));
		}
		assertEquals("sum 42", Files.readString(home.resolve("upload/final.txt")));
		// After each secure copy, no file named temp0980980978098 may remain next to the stored
		// file.
		assertFalse(Files.exists(home.resolve("upload/temp0980980978098")));
		assertEquals("sum 42", Files.readString(home.resolve("reports/report.txt")));
		assertFalse(Files.exists(home.resolve("reports/temp0980980978098")));
	}

	@Test
	void wrongPasswordFails() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// With the wrong password the block reports false instead of throwing, and no
			// directory "made" appears under home.
			flow.call(NET, "SFtpFunctions").in("function", "CREATE_DIRECTORY").in("sshHost", "127.0.0.1").in("username", "sftpuser")
					.in("password", "wrong").in("path1", "/made").out("successful", "made");

			assertEquals(false, flow.run().get("made"));
		}
		assertFalse(Files.exists(home.resolve("made")));
	}
}
