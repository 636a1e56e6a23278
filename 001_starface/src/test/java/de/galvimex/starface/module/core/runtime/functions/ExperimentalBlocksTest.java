/*
 * Runs the experimental blocks end to end and checks both what they return and what they change in
 * the PBX database, call legs, files, mail or an SSH server. Each test builds a BlockFlow of
 * chained block calls, runs it, and reads the block outputs back under the variable names given to
 * out. Where a block needs data, the test first writes it into the database through Pbx.sql and
 * Pbx.user, or registers objects with the component provider. Several tests undo their calls,
 * files or servers in finally blocks.
 */
package de.galvimex.starface.module.core.runtime.functions;

import static de.galvimex.starface.persistence.Pbx.sql;
import static de.galvimex.starface.persistence.Pbx.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.TestStart;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.entryPoint.AGIServiceEntryPoint;
import de.galvimex.starface.persistence.Pbx;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL.TelephoneNumberType;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;
import de.galvimex.starface.persistence.databean.core.ExtendedUserData;
import de.galvimex.starface.persistence.databean.core.UserData;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.callhandling.enums.HangupCause;
import de.starface.callhandling.model.asterisk.CustomizedRingToneSettings;
import de.starface.ch.processing.bo.api.pojo.data.PojoCall;
import de.starface.ch.processing.bo.api.pojo.data.PojoCallLeg;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.config.ConfigComponent;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The experimental blocks, one group a test, called from a module's function.
 */
class ExperimentalBlocksTest {

	/**
	 * Block group passed to every call and then in this class.
	 */
	private static final String EXPERIMENTAL = "starface.experimental";

	@Test
	void runtimeBlocksCloneFindTheDataDirAndSetTheLogLevel() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// Declares list as a flow parameter, filled from the map handed to run.
			flow.param("list", VariableType.LIST);
			// call starts a block, in gives an input a fixed value, ref binds an input to the flow
			// variable named second, out stores an output under a variable name, and then chains
			// the next block.
			flow.call(EXPERIMENTAL, "DeepClone").ref("original", "list").out("success", "cloned").out("clone", "clone")
					.then(EXPERIMENTAL, "GetAbsolutePathToInstanceDataDir").out("absolutePathToDataDir", "dataDir")
					.then(EXPERIMENTAL, "ForceLogLevel").in("logLevel", "TRACE").in("keepHigherLevel", false);
			// assertEquals compares lists with List.equals, so a clone with the same elements
			// passes.
			List<String> list = new ArrayList<>(List.of("a", "b"));
			Map<String, Object> out = flow.run(Map.of("list", list));

			assertEquals(true, out.get("cloned"));
			assertEquals(list, out.get("clone"));
			// The data folder belongs to the instance, so its path must end in the instance id
			// followed by /var/files.
			assertTrue(((String) out.get("dataDir")).endsWith(flow.instanceId() + "/var/files"));
			// With keepHigherLevel false, the registry's level for this flow's instance must be
			// TRACE afterwards.
			assertEquals(Level.TRACE, TestStart.registry().getInstance(flow.instanceId()).getLogLevel());
		}
	}

	@Test
	void licenceBlocksFindNoLicence() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			flow.call(EXPERIMENTAL, "GetLicenseKey").out("licenseKey", "key")
					.then(EXPERIMENTAL, "GetLicenseKeyFormatted").out("licenseKeyFormatted", "formatted")
					.then(EXPERIMENTAL, "CheckUpdateOption").in("versionString", "9.1.0.3").out("result", "covered")
					.then(EXPERIMENTAL, "GetHardwareId").out("hardwareId", "hardwareId");
			Map<String, Object> out = flow.run();

			assertEquals("", out.get("key"));
			assertEquals("", out.get("formatted"));
			assertEquals(false, out.get("covered"));
			// The hardware id must equal the host's /etc/machine-id with surrounding whitespace,
			// such as a trailing newline, trimmed.
			assertEquals(Files.readString(Path.of("/etc/machine-id")).trim(), out.get("hardwareId"));
		}
	}

	@Test
	void channelBlocksReadAndChangeTheCall() throws Exception {
		TestStart.registry();
		// Builds a call in memory: a caller leg with account 0, dialed extension *42 and forwarder
		// account 17, and a called leg for account 4711. Adding it to the business object makes it
		// reachable by the channel blocks.
		ModuleBusinessObject mbo = StarfaceComponentProvider.getInstance().fetch(ModuleBusinessObject.class);
		// A random suffix keeps the channel name unique for each run.
		String channel = "SIP/external-" + UUID.randomUUID();
		PojoCallLeg caller = new PojoCallLeg(channel, 0, new HashMap<>());
		caller.setDialedExtension("*42");
		caller.setForwarderAccountId(17);
		PojoCallLeg called = new PojoCallLeg("SIP/user-" + UUID.randomUUID(), 4711, new HashMap<>());
		PojoCall call = new PojoCall(UUID.randomUUID(), caller, List.of(called));
		mbo.addCall(call);
		File ringTone = File.createTempFile("ring", ".wav");
		// The flow runs under an AGI service entry point, and run gets the caller's channel as its
		// second argument. The asserted values show the blocks act on that caller leg.
		try (BlockFlow flow = new BlockFlow(new AGIServiceEntryPoint())) {
			flow.param("callId", VariableType.STRING).param("ringTone", VariableType.STRING);
			// GetChannesForAccount with 4711 must find only the called leg's channel. The last
			// block redirects the call found by its id.
			flow.call(EXPERIMENTAL, "GetCallChannelName").out("channel", "channel")
					.then(EXPERIMENTAL, "GetExtension").out("dialedExtension", "extension")
					.then(EXPERIMENTAL, "GetForwarder").out("account", "forwarder")
					.then(EXPERIMENTAL, "GetChannesForAccount").in("accountId", 4711).out("channels", "channels")
					.then(EXPERIMENTAL, "SetRecordSettingsForChannel").in("playAnnounce", true).in("recordAnnounce", false)
					.then(EXPERIMENTAL, "SetRingToneForCallLeg").ref("ringToneFile", "ringTone").in("serverDomainName", "pbx.example.com")
					.then(EXPERIMENTAL, "RedirectCallToNewExtension").ref("callId", "callId").in("extension", "0815").in("redirectBoth", true);
			Map<String, Object> out = flow.run(Map.of("callId", call.getCallId().toString(), "ringTone", ringTone.getAbsolutePath()), channel);

			assertEquals(channel, out.get("channel"));
			assertEquals("*42", out.get("extension"));
			// Compared through Number, so any numeric type the block returns passes.
			assertEquals(17, ((Number) out.get("forwarder")).intValue());
			assertEquals(List.of(called.getChannelName()), out.get("channels"));
			// Record settings land on the caller leg as channel variables holding the strings true
			// and false.
			assertEquals("true", caller.getChannelVariable("MONITOR_PLAY_ANNOUNCE"));
			assertEquals("false", caller.getChannelVariable("MONITOR_RECORD_ANNOUNCE"));
			CustomizedRingToneSettings ringToneSettings = caller.getCustomizedRingToneSettings();
			assertEquals(ringTone.getAbsolutePath(), ringToneSettings.getRingToneFile());
			assertEquals("pbx.example.com", ringToneSettings.getRingToneDomainName());
			// The port is no input of the ring-tone block; the test expects 8080.
			assertEquals(8080, ringToneSettings.getPort());
			// redirectBoth true sets the dialed extension of both legs to 0815.
			assertEquals("0815", caller.getDialedExtension());
			assertEquals("0815", called.getDialedExtension());
		} finally {
			// Hangs up the call and deletes the temp file even when an assertion fails, so no call
			// stays registered.
			mbo.hangup(channel, HangupCause.NORMAL_CLEARING);
			ringTone.delete();
		}
	}

	@Test
	void voicemailBoxesOfAUserComeFromThePbxDatabase() throws Exception {
		int accountId = user("Vera", "Voicemail").getAccountId();
		// The id returned by this insert feeds the link row to the user's account below.
		Object box = sql("INSERT INTO voicemailuser (context, mailbox, password) VALUES ('default', '4242', '1234') RETURNING id").get(0);
		sql("INSERT INTO account2voicemailuser (accountid, voicemailuserid) VALUES (?, ?)", accountId, box);
		try (BlockFlow flow = new BlockFlow()) {
			flow.call(EXPERIMENTAL, "GetVoicemailBoxesForUser").in("accountId", accountId).out("voicemailboxes", "boxes");

			// The mailbox is stored as the text '4242' but must come back as the Integer 4242,
			// since List.of(4242) equals only a list holding an Integer.
			assertEquals(List.of(4242), flow.run().get("boxes"));
		}
	}

	@Test
	void addressbookEntryOfAUserWithoutExternalNumber() throws Exception {
		UserData user = user("Nina", "Internal");
		ExtendedUserData assignment = new ExtendedUserData();
		assignment.setId(user.getId());
		assignment.setAccountId(user.getAccountId());
		// The user gets internal number 305 and a phone, but no external number.
		assignment.setIntPhoneNumber(Pbx.number("305", TelephoneNumberType.INTERNAL));
		assignment.setPhone(Pbx.phoneEntry(Pbx.phone("Nina Desk")));
		// The assignment must be stored before the block can read it; the handler reports success
		// as true.
		assertTrue(Pbx.handler(PersonAndAccountHandler.class).createPhoneNumberAssignmentsForUser(assignment));
		try (BlockFlow flow = new BlockFlow()) {
			flow.call(EXPERIMENTAL, "GetAddressbookEntryforUser").in("accountId", user.getAccountId()).out("addressbookEntry", "entry");
			Map<?, ?> entry = (Map<?, ?>) flow.run().get("entry");

			assertEquals("Nina", entry.get("firstname"));
			assertEquals("305", entry.get("internalPhone"));
			// Without an external number the key is absent from the entry, rather than present
			// with an empty value.
			assertFalse(entry.containsKey("externalPhone"));
		}
	}

	@Test
	void addressbookResolvesANumberItHoldsAndNoneForAnEmptyOne() throws Exception {
		TestStart.registry();
		Object person = sql("INSERT INTO person (firstname, familyname) VALUES ('Hedy', 'Lamarr') RETURNING id").get(0);
		// Two persondata rows for the new person: the assertions expect the first value to be
		// found as the number and the second reported as the company.
		sql("INSERT INTO persondata (personid, datadefaultid, value) VALUES (?, 2, '+49301239876'), (?, 14, 'MGM')", person, person);
		try (BlockFlow flow = new BlockFlow()) {
			flow.param("number", VariableType.STRING);
			// The same flow runs twice, once with the stored number and once with an empty one.
			flow.call(EXPERIMENTAL, "ResolveFromSFAddressbook").ref("extention", "number").out("success", "found").out("formattedName", "name")
					.out("companyName", "company");
			Map<String, Object> hedy = flow.run(Map.of("number", "+49301239876"));
			assertEquals(true, hedy.get("found"));
			assertEquals("MGM", hedy.get("company"));

			Map<String, Object> none = flow.run(Map.of("number", ""));
			assertEquals(false, none.get("found"));
			// An empty number finds nothing and leaves the name as an empty string, not null.
			assertEquals("", none.get("name"));
		}
	}

	@Test
	void cdrExportWritesTheCallRecordsToCsv() throws Exception {
		TestStart.registry();
		// A unique caller name lets the test find its own row in the CSV among other records.
		String caller = "Caller " + UUID.randomUUID();
		sql("INSERT INTO cdrsummary (callername, callernumber) VALUES (?, '0301234')", caller);
		File tmp = FileUtils.getTempDirectory();
		// Archives already in the temp folder are noted, so that removing them after the run
		// leaves only what this export created.
		List<File> before = archives(tmp);
		try (BlockFlow flow = new BlockFlow()) {
			// The transfer goes by sftp to a remote host with no mail address; the test checks
			// only the local archive.
			flow.call(EXPERIMENTAL, "GetCsvfromCdr").in("transfer_type", "sftp").in("smb_host", "backup.example.com").in("smb_path", "cdr/")
					.in("smb_timeStampDirectory", "run1").in("inp_email", "");
			flow.run();

			List<File> created = archives(tmp);
			created.removeAll(before);
			// Exactly one new archive must appear. It is a folder holding exportCdr.csv.
			assertEquals(1, created.size());
			String csv = Files.readString(new File(created.get(0), "exportCdr.csv").toPath(), StandardCharsets.UTF_8);
			// The CSV opens with the quoted id header followed by a semicolon, and values such as
			// the caller name are quoted too.
			assertTrue(csv.startsWith("\"id\";"));
			assertTrue(csv.contains("\"" + caller + "\""));
			created.forEach(FileUtils::deleteQuietly);
		}
	}

	private static List<File> archives(File dir) {
		// Lists the entries of dir whose names start with cdrArchiv_. listFiles returns null when
		// dir is not a readable folder, which is turned into an empty list. The result is an
		// ArrayList because callers remove from it and List.of is immutable.
		File[] files = dir.listFiles((d, name) -> name.startsWith("cdrArchiv_"));
		return new ArrayList<>(files == null ? List.of() : List.of(files));
	}

	@Test
	void backupIsRestoredWithTheCallRecords() throws Exception {
		TestStart.registry();
		String caller = "Caller " + UUID.randomUUID();
		// This row must come back from the backup after it is changed below.
		sql("INSERT INTO cdrsummary (callername) VALUES (?)", caller);
		Path dir = Files.createTempDirectory("backup");
		try (BlockFlow flow = new BlockFlow()) {
			flow.param("dir", VariableType.STRING);
			flow.call(EXPERIMENTAL, "PerformSystemBackUp").in("backUpName", "nightly").ref("backUpDirectory", "dir").in("backUpVoiceboxAnnounces", false)
					.out("successfull", "done").out("backUpFilePath", "file");
			Map<String, Object> backup = flow.run(Map.of("dir", dir.toString()));
			assertEquals(true, backup.get("done"));
			String file = (String) backup.get("file");
			// The file lies in dir and is named from backUpName, a dash, digits and .sar, such as
			// nightly-123.sar. The message shows the actual path on failure.
			assertTrue(file.matches(dir + "/nightly-\\d+\\.sar"), file);

			// Changes after the backup: the original row is renamed and a second row is added.
			sql("UPDATE cdrsummary SET callername = 'changed' WHERE callername = ?", caller);
			sql("INSERT INTO cdrsummary (callername) VALUES (?)", caller + " later");
			try (BlockFlow restore = new BlockFlow()) {
				restore.param("file", VariableType.STRING);
				restore.call(EXPERIMENTAL, "ImportBackupFile").ref("file", "file").in("importCdrAndVoicemail", true).in("importVoiceboxAnnounces", false);
				restore.run(Map.of("file", file));
			}

			// After the restore only the original name matches the prefix. The renamed row is back
			// and the later row is gone, so the import restores the CDR table as it was at backup
			// time.
			assertEquals(List.of(caller), sql("SELECT callername FROM cdrsummary WHERE callername LIKE ?", caller + "%"));
			assertEquals(List.of(), sql("SELECT callername FROM cdrsummary WHERE callername = 'changed'"));
		} finally {
			FileUtils.deleteDirectory(dir.toFile());
		}
	}

	@Test
	void phonePinsAreMailedAndTheHostChecksRun() throws Exception {
		UserData user = user("Pia", "Pin");
		// The PIN is read before mailing, so the mail body can be checked for it.
		String pin = StarfaceComponentProvider.getInstance().fetch(PersonAndAccountHandler.class).getPhonePIN(user.getAccountId());

		// GreenMail listens for SMTP on a free port. The two setup entries below point the PBX's
		// mail settings at it.
		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		ConfigComponent config = StarfaceComponentProvider.getInstance().fetch(ConfigComponent.class);
		config.putSetupEntry("mail.smtp.host", "127.0.0.1");
		config.putSetupEntry("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		try (BlockFlow flow = new BlockFlow()) {
			// Sends PINs to all users, whether they have a physical phone or not, then runs the
			// line-state check and WriteSipConfModule in the same flow.
			flow.call(EXPERIMENTAL, "SendPhonePinToAllUsers").in("onlyUsersWithPhysicalPhones", false)
					.then(EXPERIMENTAL, "CheckSirrixState").out("lineState", "lines")
					.then(EXPERIMENTAL, "WriteSipConfModule");
			Map<String, Object> out = flow.run();

			// The test setup has no lines, so the line state is an empty map.
			assertEquals(Map.of(), out.get("lines"));
			String address = user.getEmail();
			MimeMessage mail = null;
			// Delivery can lag behind the flow, so the loop polls every 100 ms for up to 100
			// rounds, about ten seconds, for a message whose recipients include the user's
			// address.
			for (int i = 0; i < 100 && mail == null; i++) {
				Thread.sleep(100);
				mail = Stream.of(greenMail.getReceivedMessages()).filter(m -> recipients(m).contains(address))
						.findFirst().orElse(null);
			}
			assertNotEquals(null, mail);
			assertEquals("Your phone PIN", mail.getSubject());
			assertTrue(GreenMailUtil.getBody(mail).contains(pin));
			// A blank PIN would make the contains check pass trivially, so the PIN must not be
			// blank.
			assertFalse(pin.isBlank());
		} finally {
			// Stops the mail server even when an assertion fails.
			greenMail.stop();
		}
	}

	@Test
	void sftpUploadIntoANewFolderGivesFolderAndFileTheirOwner(@TempDir Path remote, @TempDir Path local) throws Exception {
		TestStart.registry();
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(22);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Only the user backup with password backup-pw can log in.
		server.setPasswordAuthenticator((user, password, session) -> "backup".equals(user) && "backup-pw".equals(password));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.setCommandFactory((channel, command) -> new ProcessShellFactory("sh", "/bin/sh", "-c", command).createShell(channel));
		server.start();
		Path file = Files.writeString(local.resolve("report.csv"), "a;b");
		// reports does not exist yet, so the first upload must create it.
		Path folder = remote.resolve("reports");
		// a relative folder lies in the server's working directory
		Path relative = Path.of("target", "sftp-" + UUID.randomUUID());
		try (BlockFlow flow = new BlockFlow()) {
			// The first upload goes to the new absolute folder with nobody as owner. The second
			// goes to the relative folder with no owner given, and each reports its own success.
			flow.call(EXPERIMENTAL, "SFtpStoreWithOwner").in("sshHost", "127.0.0.1").in("username", "backup").in("password", "backup-pw")
					.in("destinationFolder", folder).in("localFile", file).in("secureCopy", true).in("fileOwner", "nobody")
					.out("successful", "stored")
					.then(EXPERIMENTAL, "SFtpStoreWithOwner").in("sshHost", "127.0.0.1").in("username", "backup").in("password", "backup-pw")
					.in("destinationFolder", relative).in("localFile", file).in("secureCopy", true).out("successful", "storedRelative");

			Map<String, Object> out = flow.run();
			assertEquals(true, out.get("stored"));
			assertEquals(true, out.get("storedRelative"));
			assertEquals("a;b", Files.readString(relative.resolve("report.csv")));
			assertEquals("a;b", Files.readString(folder.resolve("report.csv")));
			// The owner applies to the created folder as well as to the uploaded file.
			assertEquals("nobody", Files.getOwner(folder).getName());
			assertEquals("nobody", Files.getOwner(folder.resolve("report.csv")).getName());
			// No entry named temp0980980978098 may be left in the target folder after the upload.
			assertFalse(Files.exists(folder.resolve("temp0980980978098")));
		} finally {
			// Stops the server and removes the relative folder even on failure; JUnit removes the
			// two temp folders.
			server.stop(true);
			FileUtils.deleteQuietly(relative.toFile());
		}
	}

	/**
	 * Joins the message's recipients into one string for a contains check. The checked
	 * MessagingException is wrapped in an IllegalStateException so the method can be used inside
	 * the stream filter.
	 */
	private static String recipients(MimeMessage mail) {
		try {
			return Arrays.toString(mail.getAllRecipients());
		} catch (MessagingException e) {
			throw new IllegalStateException(e);
		}
	}
}
