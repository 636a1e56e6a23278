package de.galvimex.starface.module.core.runtime.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reachability and address checks on loopback, and the registration of a file for download.
 */
class NetworkBlocksTest {

	private static final String NET = "starface.net";

	@TempDir
	Path dir;

	@Test
	void reachabilityAndAddresses() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			flow.call(NET, "IsHostReachable").in("hostIPAddress", "127.0.0.1").in("timeout", 2).out("result", "loopback")
					.then(NET, "ValidateIPAddress").in("ipAddress", "192.0.2.300").in("isIPv6", false).out("result", "badV4")
					.then(NET, "ValidateIPAddress").in("ipAddress", "::1").in("isIPv6", true).out("result", "goodV6");

			Map<String, Object> out = flow.run();

			assertEquals(true, out.get("loopback"));
			assertEquals(false, out.get("badV4"));
			assertEquals(true, out.get("goodV6"));
		}
	}

	@Test
	void registerForDownloadGivesAKey() throws Exception {
		Path file = Files.writeString(dir.resolve("export.csv"), "a;b");
		try (BlockFlow flow = new BlockFlow()) {
			// The second call names a file that was never written. The block gives an empty key
			// for it, and the flow does not fail.
			flow.call(NET, "RegisterForDownload").in("file", file).in("timeout", 5).in("timeUnit", "Minutes").out("downloadKey", "key")
					.then(NET, "RegisterForDownload").in("file", dir.resolve("missing.csv")).in("timeout", 5).out("downloadKey", "none");

			Map<String, Object> out = flow.run();

			// 36 characters of hex digits and hyphens is the length and alphabet of a UUID string
			// in the form 8-4-4-4-12.
			assertTrue(((String) out.get("key")).matches("[0-9a-f-]{36}"));
			assertEquals("", out.get("none"));
		}
	}
}
