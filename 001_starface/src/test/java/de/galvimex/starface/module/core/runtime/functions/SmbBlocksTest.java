package de.galvimex.starface.module.core.runtime.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SMB blocks mount with mount.cifs. No SMB share can be mounted on this machine (its kernel has
 * no CIFS), so this covers the failed mount: nothing counts as mounted and nothing is copied.
 */
class SmbBlocksTest {

	private static final String IO = "starface.io";

	@TempDir
	Path dir;

	@Test
	void failedMountIsReported() throws Exception {
		Path file = Files.writeString(dir.resolve("backup.tar"), "data");
		try (BlockFlow flow = new BlockFlow()) {
			flow.call(IO, "SMBMount").in("host", "127.0.0.1").in("shareName", "backup").in("user", "smb").in("password", "smb-pw")
					.out("mountDir", "mountDir").out("successful", "mounted")
					.then(IO, "CopyFileToSmb3").in("host", "127.0.0.1").in("share", "backup").in("user", "smb").in("pass", "smb-pw")
					.in("file", file).out("success", "copied");

			Map<String, Object> out = flow.run();

			assertEquals(false, out.get("mounted"));
			assertEquals("", out.get("mountDir"));
			assertEquals(false, out.get("copied"));
		}
	}
}
