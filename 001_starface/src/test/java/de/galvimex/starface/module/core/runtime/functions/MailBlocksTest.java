/*
 * Sends mail through the Email block and reads it back with the EMailGet2 and EMailGet blocks, all
 * against one GreenMail server on loopback. The server listens for SMTP on 3025, POP3 on 3110 and
 * IMAP on 3143. Static setup starts it once for the class and writes its SMTP host and port into
 * the config component's settings, which is where the Email block sends. Tests check what the
 * server received, or seed mailboxes with GreenMailUtil or direct delivery and fetch them. Every
 * test shares one server, so each reading test logs in as its own user to keep its messages apart.
 */
package de.galvimex.starface.module.core.runtime.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import de.galvimex.starface.TestStart;
import de.galvimex.starface.module.core.model.VariableType;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.config.ConfigComponent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sending through the mail component to the SMTP server of the settings, and fetching over IMAP and
 * POP3, against a GreenMail server on this machine.
 */
class MailBlocksTest {

	/**
	 * Namespace given with each block name to BlockFlow.call.
	 */
	private static final String NET = "starface.net";
	/**
	 * Kept as a field because GreenMailUtil and getSession also send through this same setup when
	 * seeding mailboxes.
	 */
	private static final ServerSetup SMTP = new ServerSetup(3025, "127.0.0.1", "smtp");

	/**
	 * Static, so one server and its mailboxes serve every test of the class.
	 */
	private static GreenMail mailServer;

	/**
	 * A fresh directory for each test; the blocks save fetched attachments here and read files to
	 * attach from here.
	 */
	@TempDir
	Path dir;

	/**
	 * Runs once before any test. The setup entries must name the host and port of the SMTP setup,
	 * or the Email block would send somewhere the server does not listen.
	 */
	@BeforeAll
	static void startMailServer() throws Exception {
		TestStart.registry();
		mailServer = new GreenMail(new ServerSetup[] { SMTP, new ServerSetup(3110, "127.0.0.1", "pop3"),
				new ServerSetup(3143, "127.0.0.1", "imap") });
		mailServer.start();
		ConfigComponent config = StarfaceComponentProvider.getInstance().fetch(ConfigComponent.class);
		// The setup entries take strings, so the port is written as "3025" and not as a number.
		config.putSetupEntry("mail.smtp.host", "127.0.0.1");
		config.putSetupEntry("mail.smtp.port", "3025");
	}

	@AfterAll
	static void stopMailServer() {
		mailServer.stop();
	}

	/**
	 * The flow parameter "to" is passed to the block by reference. One string holding two
	 * addresses separated by "; " must yield two delivered messages.
	 */
	@Test
	void emailGoesToEachRecipientWithItsAttachment() throws Exception {
		Path report = Files.writeString(dir.resolve("report.csv"), "a;b");
		try (BlockFlow flow = new BlockFlow()) {
			flow.param("to", VariableType.STRING)
					.call(NET, "Email").ref("to", "to").in("subject", "Report").in("text", "See attached").in("fromName", "PBX")
					.in("attachments", report).out("successful", "sent");

			// The block's "successful" output was mapped to the result key "sent", so this checks
			// that the block reports success.
			assertEquals(true, flow.run(Map.of("to", "anna@one.test; ben@one.test")).get("sent"));
		}
		// Filtering by domain counts both anna and ben, which gives 2. The first message is
		// multipart: part 0 holds the text and part 1 holds the attachment, named after the local
		// file.
		MimeMessage[] received = mailServer.getReceivedMessagesForDomain("one.test");
		assertEquals(2, received.length);
		assertEquals("Report", received[0].getSubject());
		MimeMultipart content = (MimeMultipart) received[0].getContent();
		assertEquals("See attached", content.getBodyPart(0).getContent());
		assertEquals("report.csv", content.getBodyPart(1).getFileName());
	}

	@Test
	void emailGetReadsMessageAndSavesItsAttachment() throws Exception {
		// The mailbox's login name "dora" differs from its address, and the block logs in with
		// that login name. In GreenMailUtil.sendAttachmentEmail the recipient comes first and the
		// sender second, so "From" reads eve.
		mailServer.setUser("dora@example.test", "dora", "secret");
		GreenMailUtil.sendAttachmentEmail("dora@example.test", "eve@example.test", "Invoice 7", "Please pay",
				"total 7".getBytes(StandardCharsets.UTF_8), "application/octet-stream", "invoice.bin", "invoice", SMTP);
		try (BlockFlow flow = new BlockFlow()) {
			// The subject "Invoice 7" has to pass the subjectFilter "Invoice" for the list to hold
			// exactly one message.
			flow.call(NET, "EMailGet2").in("protocol", "imap").in("server", "127.0.0.1").in("port", 3143).in("username", "dora")
					.in("password", "secret").in("subjectFilter", "Invoice").in("attachmentsDirPath", dir).out("messages", "messages");

			List<?> messages = (List<?>) flow.run().get("messages");

			assertEquals(1, messages.size());
			Map<?, ?> message = (Map<?, ?>) messages.get(0);
			assertEquals("Invoice 7", message.get("Subject"));
			assertEquals("eve@example.test", message.get("From"));
			assertEquals("Please pay", message.get("Body"));
			// "Attachments" holds paths of files saved under attachmentsDirPath. Reading one back
			// proves the bytes arrived unchanged.
			String attachment = (String) ((List<?>) message.get("Attachments")).get(0);
			assertEquals("total 7", Files.readString(Path.of(attachment)));
		}
	}

	/**
	 * A message that is one file as a whole gives that file; fetching without an action leaves a
	 * read message read.
	 */
	@Test
	void fileMessageIsSavedAndReadMailStaysRead() throws Exception {
		GreenMailUser gus = mailServer.setUser("gus@example.test", "gus", "secret");
		// The whole body of this message is a single PDF with a file name, not a multipart.
		// deliver puts it straight into the mailbox without going through SMTP.
		MimeMessage fax = new MimeMessage(GreenMailUtil.getSession(SMTP));
		fax.setFrom("scanner@example.test");
		fax.setRecipients(Message.RecipientType.TO, "gus@example.test");
		fax.setSubject("Fax 9");
		fax.setDataHandler(new DataHandler(new ByteArrayDataSource("total 9".getBytes(StandardCharsets.UTF_8), "application/pdf")));
		fax.setFileName("fax.pdf");
		gus.deliver(fax);
		try (BlockFlow flow = new BlockFlow()) {
			// The four calls run in order on the same mailbox. The first marks the message read.
			// The next two fetch it with "Nothing". The last asks for unseen mail only, so an
			// empty result shows that the "Nothing" fetches did not unmark it. The second call
			// keeps no output, because only its effect on the flags matters.
			imap(flow.call(NET, "EMailGet2")).in("afterRetrievalAction", "MarkAsRead").out("messages", "first");
			imap(flow.call(NET, "EMailGet2")).in("afterRetrievalAction", "Nothing");
			imap(flow.call(NET, "EMailGet")).in("afterRetrievalAction", "Nothing").out("messages", "deprecated");
			imap(flow.call(NET, "EMailGet2")).in("unSeenOnly", true).out("messages", "unread");

			Map<String, Object> out = flow.run();

			// Both the EMailGet2 and the EMailGet fetch must turn the single-part message into one
			// saved attachment file.
			for (String fetched : List.of("first", "deprecated")) {
				Map<?, ?> message = (Map<?, ?>) ((List<?>) out.get(fetched)).get(0);
				String file = (String) ((List<?>) message.get("Attachments")).get(0);
				assertEquals("total 9", Files.readString(Path.of(file)));
			}
			assertEquals(List.of(), out.get("unread"));
		}
	}

	/**
	 * Adds the IMAP login for gus and the attachment directory, and returns the same call so the
	 * caller can keep chaining inputs. It reads the instance field dir, so it cannot be static.
	 */
	private BlockFlow.Call imap(BlockFlow.Call call) {
		return call.in("protocol", "imap").in("server", "127.0.0.1").in("port", 3143).in("username", "gus").in("password", "secret")
				.in("attachmentsDirPath", dir);
	}

	/**
	 * The deprecated EMailGet once kept the settings of its first call for the whole JVM, so a
	 * second call over another protocol went to that protocol's default port.
	 */
	@Test
	void deprecatedEmailGetUsesTheSettingsOfEachCall() throws Exception {
		mailServer.setUser("finn@example.test", "finn", "secret");
		// The note goes over SMTP into finn's mailbox. The two calls in one run then read it over
		// POP3 on 3110 and over IMAP on 3143. The second call only finds it if it connects with
		// the protocol and port of its own inputs.
		GreenMailUtil.sendTextEmail("finn@example.test", "eve@example.test", "Note", "Text", SMTP);
		try (BlockFlow flow = new BlockFlow()) {
			flow.call(NET, "EMailGet").in("protocol", "pop3").in("server", "127.0.0.1").in("port", 3110).in("username", "finn")
					.in("password", "secret").out("messages", "overPop3")
					.then(NET, "EMailGet").in("protocol", "imap").in("server", "127.0.0.1").in("port", 3143).in("username", "finn")
					.in("password", "secret").out("messages", "overImap");

			Map<String, Object> out = flow.run();

			assertEquals("Note", ((Map<?, ?>) ((List<?>) out.get("overPop3")).get(0)).get("Subject"));
			assertEquals("Note", ((Map<?, ?>) ((List<?>) out.get("overImap")).get(0)).get("Subject"));
		}
	}
}
