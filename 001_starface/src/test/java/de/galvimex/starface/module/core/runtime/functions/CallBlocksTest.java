/*
 * Runs the call-handling, audio, UCI and entity blocks inside a module function started on an AGI
 * entry point with a caller channel, so the blocks act on a call the test put into the call model
 * beforehand. Before each test, a call with one caller leg on a fresh random channel is registered
 * with the module business object. After each test, that channel is hung up. Each test builds its
 * own flow, runs it on that channel and checks both the function outputs and the resulting state
 * of the caller leg or call. Accounts and numbers some tests need are inserted into the database
 * by plain SQL.
 */
package de.galvimex.starface.module.core.runtime.functions;

import static de.galvimex.starface.persistence.Pbx.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.TestStart;
import de.galvimex.starface.module.core.model.entryPoint.AGIServiceEntryPoint;
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.model.resource.FileType;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.callhandling.enums.CallerIdType;
import de.starface.callhandling.enums.HangupCause;
import de.starface.ch.processing.bo.api.pojo.data.PojoCall;
import de.starface.ch.processing.bo.api.pojo.data.PojoCallLeg;
import de.starface.core.component.StarfaceComponentProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The call blocks, called from a module's function on an AGI entry point for an external caller's
 * call, which the call model of the call handling holds.
 */
class CallBlocksTest {

	/**
	 * Module ids of the block sets these tests call; BlockFlow looks each block up by module id
	 * and block id.
	 */
	private static final String CALL = "starface.callHandling.call";
	private static final String AUDIO = "starface.callHandling.audio";
	private static final String UCI = "starface.callHandling.uci";
	private static final String ENTITIES = "starface.entities";

	/**
	 * JUnit creates a new instance for each test method, so each test works on its own channel and
	 * call leg.
	 */
	private final String channel = "SIP/external-" + UUID.randomUUID();
	private ModuleBusinessObject mbo;
	private PojoCall call;
	private PojoCallLeg caller;

	/**
	 * The registry is started before the business object is fetched. The leg gets a first name, a
	 * number and a dialled extension that the caller tests read back.
	 */
	@BeforeEach
	void incomingCall() throws Exception {
		TestStart.registry();
		mbo = StarfaceComponentProvider.getInstance().fetch(ModuleBusinessObject.class);
		caller = new PojoCallLeg(channel, 0, new HashMap<>());
		caller.getCallerIdContainer().setFirstname("Erika", CallerIdType.MODULE);
		caller.getCallerIdContainer().setNumber("+49721123456", CallerIdType.MODULE);
		caller.setDialedExtension("0301234");
		// The call starts with no called legs; the dialling test counts those that are added.
		call = new PojoCall(UUID.randomUUID(), caller, List.of());
		mbo.addCall(call);
	}

	/**
	 * Hangs up the test's channel whether or not the flow already did; the Hangup flow in
	 * channelControl ends the same channel earlier.
	 */
	@AfterEach
	void hangup() {
		mbo.hangup(channel, HangupCause.NORMAL_CLEARING);
	}

	/**
	 * With the AGI entry point, BlockFlow.run passes the channel, a priority of 1 and a waiting
	 * thread to the blocks, so every flow here is run with the test's channel.
	 */
	private static BlockFlow flow() throws Exception {
		return new BlockFlow(new AGIServiceEntryPoint());
	}

	@Test
	void channelControl() throws Exception {
		try (BlockFlow flow = flow()) {
			// Answer with no delay, then parking: ParkCall hands back the parked channel, which is
			// the caller's own. After parking, GetCurrentChannel yields an empty string.
			flow.call(CALL, "Answer").in("delay", 0)
					.then(CALL, "IsChannelOpen").out("isChannelOpen", "open")
					.then(CALL, "ParkCall").out("parkedChannel", "parked")
					.then(CALL, "IsParkedCallUp").ref("parkedChannel", "parked").out("isUp", "parkedUp")
					.then(CALL, "GetCurrentChannel").out("currentChannel", "afterParking");
			Map<String, Object> out = flow.run(Map.of(), channel);
			assertEquals(true, out.get("open"));
			assertEquals(channel, out.get("parked"));
			assertEquals(true, out.get("parkedUp"));
			assertEquals("", out.get("afterParking"));
			assertTrue(caller.isAnswered());
			assertTrue(caller.isParked());
		}
		// A second flow on the same channel: after Hangup, the channel counts as closed both for
		// the block and for the business object.
		try (BlockFlow flow = flow()) {
			flow.call(CALL, "Hangup").then(CALL, "IsChannelOpen").out("isChannelOpen", "open");
			assertEquals(false, flow.run(Map.of(), channel).get("open"));
			assertFalse(mbo.isChannelUp(channel));
		}
	}

	@Test
	void dialling() throws Exception {
		try (BlockFlow flow = flow()) {
			// The same number is dialled twice. The first attempt is answered, the second returns
			// false and adds no leg, so the call ends with exactly one called leg.
			flow.call(CALL, "CallPhonenumber2").in("phoneNumber", "0721999").out("success", "answered")
					.then(CALL, "CallPhonenumber2").in("phoneNumber", "0721999").out("success", "answeredWhileBusy");
			Map<String, Object> out = flow.run(Map.of(), channel);
			assertEquals(true, out.get("answered"));
			assertEquals(false, out.get("answeredWhileBusy"));
			assertEquals(1, call.getCalled().size());
			assertEquals("0721999", call.getCalled().get(0).getDialedExtension());
		}
	}

	@Test
	void callerInformation() throws Exception {
		try (BlockFlow flow = flow()) {
			flow.call(CALL, "GetCaller2").out("account", "account").out("callerName", "name")
					.out("callerExtNumber", "number").out("countryCode", "country").out("isAnonymous", "anonymous")
					.then(CALL, "GetCalledNumber").out("calledNumber", "called")
					.then(CALL, "GetCallUUID").out("uuid", "uuid")
					.then(CALL, "IsInternalCall").out("internCall", "internal");
			Map<String, Object> out = flow.run(Map.of(), channel);
			// The caller is external and has no account, which GetCaller2 reports as -1.
			assertEquals(-1, ((Number) out.get("account")).intValue());
			assertEquals("Erika", out.get("name"));
			assertEquals("+49721123456", out.get("number"));
			// The caller's number starts with +49, and the block reports DE for it.
			assertEquals("DE", out.get("country"));
			assertEquals(false, out.get("anonymous"));
			assertEquals("0301234", out.get("called"));
			assertEquals(call.getCallId().toString(), out.get("uuid"));
			assertEquals(false, out.get("internal"));
		}
	}

	@Test
	void callerChanges() throws Exception {
		try (BlockFlow flow = flow()) {
			// SetCallerId writes the name into the leg's CALLERID(name) channel variable, and
			// SetCalledNumber replaces the dialled extension. GetCaller2 then reads the new values
			// back within the same run.
			flow.call(CALL, "SetCallerId").in("callerName", "Support").in("callerNumber", "0800123").in("resolved", true)
					.then(CALL, "SetCalledNumber").in("calledNumber", "0301299")
					.then(CALL, "IsResolvedCall").out("resolved", "resolved")
					.then(CALL, "GetCaller2").out("callerName", "name").out("callerExtNumber", "number");
			Map<String, Object> out = flow.run(Map.of(), channel);
			assertEquals(true, out.get("resolved"));
			assertEquals("Support", out.get("name"));
			assertEquals("0800123", out.get("number"));
			assertEquals("Support", caller.getChannelVariable("CALLERID(name)"));
			assertEquals("0301299", caller.getDialedExtension());
		}
	}

	/**
	 * The in and out files of a separated recording lie beside the recording, also in a directory
	 * whose name holds the format.
	 */
	@Test
	void audio() throws Exception {
		try (BlockFlow flow = flow()) {
			// Record4 with separate in and out files: the outputs are the monitor file's name with
			// -in and -out inserted before .wav.
			flow.call(AUDIO, "Record4").in("type", "seperated").in("directoryName", "wavs").in("fileName", "talk")
					.out("recordFileIn", "in").out("recordFileOut", "out")
					.then(AUDIO, "SendDTMF2").in("digits", "123")
					.then(AUDIO, "Spell").in("text", "42").in("howToSay", "Digits");
			Map<String, Object> out = flow.run(Map.of(), channel);
			String recording = caller.getMonitorFile();
			assertTrue(recording.endsWith("/wavs/talk.wav"), recording);
			// Example: a monitor file ending /wavs/talk.wav gives .../wavs/talk-in.wav and
			// .../wavs/talk-out.wav.
			assertEquals(recording.replace("talk.wav", "talk-in.wav"), out.get("in"));
			assertEquals(recording.replace("talk.wav", "talk-out.wav"), out.get("out"));
			// SendDTMF2 and Spell each run one application on the leg, listed in call order.
			assertEquals(List.of("SendDTMF(123)", "SayDigits(42)"), caller.getApplications());
		}
		// StopRecord in a separate flow clears the monitor file that Record4 set above.
		try (BlockFlow flow = flow()) {
			flow.call(AUDIO, "StopRecord");
			flow.run(Map.of(), channel);
			assertEquals(null, caller.getMonitorFile());
		}
	}

	@Test
	void uciState() throws Exception {
		// Inserts a bare account row and takes the generated id from RETURNING; that row alone is
		// enough for the DND and presence blocks here.
		int user = (int) sql("INSERT INTO account (accounttypeid) VALUES (1) RETURNING id").get(0);
		try (BlockFlow flow = flow()) {
			flow.call(UCI, "SetDND").in("userId", user).in("activate", true)
					.then(UCI, "GetDNDSetting").in("userId", user).out("isDndActive", "dnd")
					.then(UCI, "GetChatPresence").in("userId", user).out("chatPresence", "presence")
					.then(UCI, "GetCallState").in("channel", channel).out("state", "state").out("channelName", "stateChannel");
			Map<String, Object> out = flow.run(Map.of(), channel);
			assertEquals(true, out.get("dnd"));
			// The DND just set shows up as the chat presence dnd.
			assertEquals("dnd", out.get("presence"));
			assertEquals("RINGING", out.get("state"));
			assertEquals(channel, out.get("stateChannel"));
		}
	}

	/**
	 * A forward set for an account is the forward of its number, which the call then follows.
	 */
	@Test
	void forwarding() throws Exception {
		// An account, an internal number built as 7 followed by the account id (account 42 gives
		// 742), and the assignment of that number to the account. The forward set by account can
		// then be found through the number.
		int account = (int) sql("INSERT INTO account (accounttypeid) VALUES (1) RETURNING id").get(0);
		String extension = "7" + account;
		int number = (int) sql("INSERT INTO telephonenumber (extention, telephonenumbertypeid) VALUES ('" + extension + "', 1) RETURNING id").get(0);
		sql("INSERT INTO telephonenumber2telephone (groupaccountid, useraccountid, telephoneid, telephonenumberid) VALUES (0, "
				+ account + ", 1, " + number + ") RETURNING id");
		try (BlockFlow flow = flow()) {
			// The forward is set by account and read back by number. PerformForwardForPhoneNumber
			// then sends the call on, which changes the caller's dialled extension to the target.
			flow.call(ENTITIES, "SetForwardForAccount").in("accountId", account).in("targetNumber", "0721555")
					.then(ENTITIES, "GetForwardForPhoneNumber").in("phoneNumber", extension).out("targetNumber", "target")
					.then(UCI, "GetRedirectAlwaysActive").in("userId", account).out("redirectAlwaysActive", "active")
					.then(CALL, "PerformForwardForPhoneNumber").in("phoneNumber", extension).out("forwardFound", "found");
			Map<String, Object> out = flow.run(Map.of(), channel);
			assertEquals("0721555", out.get("target"));
			assertEquals(true, out.get("active"));
			assertEquals(true, out.get("found"));
			assertEquals("0721555", caller.getDialedExtension());
		}
	}

	@Test
	void fax() throws Exception {
		// A minimal PDF in a temporary file, deleted when the JVM exits.
		File pdf = Files.createTempFile("fax", ".pdf").toFile();
		Files.writeString(pdf.toPath(), "%PDF-1.4\n%%EOF\n");
		pdf.deleteOnExit();
		try (BlockFlow flow = flow()) {
			// The file is added as a module resource named document, which BlockFlow moves into
			// the module on deployment; SendFax reads it by reference.
			flow.resource("document", new FileResource("document", FileType.BINARY, "pdf"), pdf)
					.call(CALL, "SendFax").in("accountId", 5).in("extention", "0721777").ref("resource", "document")
					.out("exitStatus", "state").out("success", "sent");
			Map<String, Object> out = flow.run(Map.of(), channel);
			// The exit status is compared by its string form.
			assertEquals("SENT", String.valueOf(out.get("state")));
			assertEquals(true, out.get("sent"));
		}
	}
}
