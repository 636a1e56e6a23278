/*
 * Starts one FTP server for the whole class with a single user, runs the store and get blocks
 * against it, and checks the server's files directly. The user's home is a static temp folder
 * shared by both tests, while local is fresh for each test.
 */
package de.galvimex.starface.module.core.runtime.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.galvimex.starface.TestStart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FtpStore and FtpGet against an FTP server (Apache FtpServer) on 127.0.0.1, port 21, the port the
 * blocks use.
 */
class FtpBlocksTest {

	private static final String NET = "starface.net";

	@TempDir
	static Path home;

	@TempDir
	Path local;

	private static FtpServer server;

	@BeforeAll
	static void startFtpServer() throws Exception {
		TestStart.registry();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("ftpuser");
		user.setPassword("ftp-pw");
		user.setHomeDirectory(home.toString());
		// Write permission lets the user upload files and create folders.
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
	}

	@AfterAll
	static void stopFtpServer() {
		server.stop();
	}

	/**
	 * Adds the host and the user's credentials to a call and returns it, so more inputs can be
	 * chained.
	 */
	private static BlockFlow.Call login(BlockFlow.Call call) {
		return call.in("ftpHost", "127.0.0.1").in("username", "ftpuser").in("password", "ftp-pw");
	}

	@Test
	void storeFileAndDirectoryThenGetTheFile() throws Exception {
		Path report = Files.writeString(local.resolve("report.txt"), "sum 42");
		Path logs = Files.createDirectory(local.resolve("logs"));
		Files.writeString(logs.resolve("a.log"), "line");
		try (BlockFlow flow = new BlockFlow()) {
			// Two source values, a file and a folder, go into in, which does not exist yet. The
			// folder arrives with its content as in/logs.
			login(flow.call(NET, "FtpStore2")).in("source", report).in("source", logs).in("initialWorkingDirectory", "in")
					.in("useSafeTransfer", true).out("successful", "stored");
			// FtpGet returns the local path of the downloaded copy.
			login(flow.call(NET, "FtpGet")).in("fileOnFtpServer", "in/report.txt").out("readedFile", "file").out("successful", "fetched");

			Map<String, Object> out = flow.run();

			assertEquals(true, out.get("stored"));
			assertEquals("sum 42", Files.readString(home.resolve("in/report.txt")));
			assertEquals("line", Files.readString(home.resolve("in/logs/a.log")));
			assertEquals(true, out.get("fetched"));
			assertEquals("sum 42", Files.readString(Path.of((String) out.get("file"))));
		}
	}

	@Test
	void storeStopsWhenTheWorkingDirectoryCannotBeEntered() throws Exception {
		// A plain file named taken stands where the working directory would be, so it cannot be
		// entered.
		Files.writeString(home.resolve("taken"), "a file, no directory");
		Path late = Files.writeString(local.resolve("late.txt"), "x");
		try (BlockFlow flow = new BlockFlow()) {
			login(flow.call(NET, "FtpStore2")).in("source", late).in("initialWorkingDirectory", "taken").out("successful", "stored");

			assertEquals(false, flow.run().get("stored"));
		}
		// The file must not land in the home folder instead.
		assertFalse(Files.exists(home.resolve("late.txt")));
	}
}
