/*
 * Runs the io blocks in chained flows and checks both their outputs and the files they leave
 * behind. One long flow walks a file through create, write, append, CSV, copy, rename, move, list
 * and delete, and another pipes text through file streams. The remaining tests cover links, a zip
 * round trip, and an archive with an entry outside its target. Later blocks read what earlier ones
 * produced, so reordering the calls changes what the assertions see.
 */
package de.galvimex.starface.module.core.runtime.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The built-in blocks for files and streams, called from a module's function. Relative paths lie
 * in the instance's data folder, which goes with the module.
 */
class FileBlocksTest {

	/**
	 * Block group passed to every call and then in this class.
	 */
	private static final String IO = "starface.io";

	@Test
	void files() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// The second WriteToFile appends, giving first+second. Repeated items inputs give the
			// CSV several values, and /newrecord starts a new line, so x, y, /newrecord, z yield
			// "x";"y" then "z". docs is copied while it still holds a.txt, so copy/a.txt exists
			// for MoveFile after a.txt in docs is renamed to b.txt. DeleteFile then removes the
			// whole copy folder.
			flow.call(IO, "CreateDir").in("dirName", "docs").out("dir", "dir").out("successful", "created")
					.then(IO, "WriteToFile").in("file", "docs/a.txt").in("text", "first").out("successful", "written")
					.then(IO, "WriteToFile").in("file", "docs/a.txt").in("text", "+second").in("append", true)
					.then(IO, "ReadFromFile").in("file", "docs/a.txt").out("text", "text")
					.then(IO, "CSVWriter").in("file", "docs/t.csv").in("delimiter", "SEMICOLON")
					.in("items", "x").in("items", "y").in("items", "/newrecord").in("items", "z").out("successful", "csvWritten")
					.then(IO, "ReadFromFile").in("file", "docs/t.csv").out("text", "csv")
					.then(IO, "CopyFile").in("source", "docs").in("destination", "copy").out("successful", "copied")
					.then(IO, "RenameFileOrDir").ref("parentDir", "dir").in("originalName", "a.txt").in("newName", "b.txt")
					.out("successful", "renamed")
					.then(IO, "MoveFile").in("source", "copy/a.txt").in("destination", "moved.txt").out("successful", "moved")
					.then(IO, "ListFiles").in("path", "docs").out("fileList", "docsFiles")
					.then(IO, "FileExists").in("file", "moved.txt").out("exists", "movedExists")
					.then(IO, "GetFileOrDirName").ref("path", "dir").out("fileOrDirName", "name")
					.then(IO, "DeleteFile").in("file", "copy").out("successful", "deleted")
					.then(IO, "DirExists").in("path", "copy").out("dirExists", "copyExists");
			Map<String, Object> out = flow.run();
			// The absolute path of the created docs folder.
			File dir = new File((String) out.get("dir"));
			assertEquals(true, out.get("created"));
			assertEquals(true, out.get("written"));
			assertEquals("first+second", out.get("text"));
			assertEquals(true, out.get("csvWritten"));
			assertEquals("\"x\";\"y\"\n\"z\"\n", out.get("csv"));
			assertEquals(true, out.get("copied"));
			assertEquals(true, out.get("renamed"));
			assertEquals(true, out.get("moved"));
			// ListFiles gives the full paths of what remains in docs, b.txt and t.csv; comparing
			// them as sets ignores their order.
			assertEquals(Set.of(new File(dir, "b.txt").getPath(), new File(dir, "t.csv").getPath()),
					Set.copyOf((List<?>) out.get("docsFiles")));
			assertEquals(true, out.get("movedExists"));
			assertEquals("docs", out.get("name"));
			assertEquals(true, out.get("deleted"));
			assertEquals(false, out.get("copyExists"));
		}
	}

	@Test
	void streams() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// Each output stream is closed before its file is opened for input, so the written
			// text is complete in the file. One CloseStream call takes an input and an output
			// stream together.
			flow.call(IO, "FileOutputStream").in("file", "stream.txt").out("outputStream", "out")
					.then(IO, "WriteToStream").ref("outputStream", "out").in("text", "streamed")
					.then(IO, "CloseStream").ref("outputStream", "out")
					.then(IO, "FileInputStream").in("file", "stream.txt").out("inputStream", "in")
					.then(IO, "FileOutputStream").in("file", "copy.txt").out("outputStream", "copyOut")
					.then(IO, "CopyStream").ref("inputStream", "in").ref("outputStream", "copyOut")
					.then(IO, "CloseStream").ref("inputStream", "in").ref("outputStream", "copyOut")
					.then(IO, "FileInputStream").in("file", "copy.txt").out("inputStream", "copyIn")
					.then(IO, "ReadFromStream").ref("inputStream", "copyIn").out("text", "text")
					.then(IO, "CloseStream").ref("inputStream", "copyIn");
			// The text passes from file to stream, then to a copy and back through a stream, and
			// must arrive unchanged.
			assertEquals("streamed", flow.run().get("text"));
		}
	}

	/**
	 * A relative link target lies beside the link, as ln reads it; a non-empty directory under the
	 * link's name stays and gets no link inside.
	 */
	@Test
	void linkToARelativeTargetButNotIntoADirectory(@TempDir Path tmp) throws Exception {
		Files.writeString(tmp.resolve("a.txt"), "linked");
		Files.writeString(Files.createDirectory(tmp.resolve("full")).resolve("b.txt"), "b");
		try (BlockFlow flow = new BlockFlow()) {
			flow.call(IO, "CreateLink").in("parentDir", tmp).in("target", "a.txt").in("fileName", "toA").out("successful", "linked")
					.then(IO, "ReadFromFile").in("file", tmp.resolve("toA")).out("text", "text")
					.then(IO, "CreateLink").in("parentDir", tmp).in("target", tmp.resolve("a.txt")).in("fileName", "full")
					.out("successful", "intoDir");
			Map<String, Object> out = flow.run();
			assertEquals(true, out.get("linked"));
			assertEquals("linked", out.get("text"));
			assertEquals(false, out.get("intoDir"));
			// NOFOLLOW_LINKS tests for the link itself, so even a link with a missing target would
			// count as present.
			assertFalse(Files.exists(tmp.resolve("full/a.txt"), LinkOption.NOFOLLOW_LINKS));
		}
	}

	/**
	 * A relative target folder lies in the data folder, as the archive does.
	 */
	@Test
	void zipAndUnzipIntoARelativeFolder() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// The archive keeps src as its top folder, so unzipping into out puts the file at
			// out/src/a.txt.
			flow.call(IO, "WriteToFile").in("file", "src/a.txt").in("text", "zipped")
					.then(IO, "CompressToZIP").in("source", "src").in("destination", "src.zip").out("successful", "zipped")
					.then(IO, "UnzipFile").in("zipFileName", "src.zip").in("targetDir", "out").out("successful", "unzipped")
					.then(IO, "ReadFromFile").in("file", "out/src/a.txt").out("text", "text");
			Map<String, Object> out = flow.run();
			assertEquals(true, out.get("zipped"));
			assertEquals(true, out.get("unzipped"));
			assertEquals("zipped", out.get("text"));
		}
	}

	@Test
	void unzipRejectsAnEntryOutsideTheTarget() throws Exception {
		Path tmp = Files.createTempDirectory("unzip");
		File zip = tmp.resolve("evil.zip").toFile();
		// Two entries with no data: good.txt, and ../evil.txt, whose name climbs out of any target
		// folder.
		try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zip))) {
			zipOut.putNextEntry(new ZipEntry("good.txt"));
			zipOut.putNextEntry(new ZipEntry("../evil.txt"));
		}
		try (BlockFlow flow = new BlockFlow()) {
			flow.call(IO, "CreateDir").in("dirName", "out").out("dir", "dir")
					.then(IO, "UnzipFile").in("zipFileName", zip.getPath()).in("targetDir", "out").out("successful", "unzipped");
			Map<String, Object> out = flow.run();
			File dir = new File((String) out.get("dir"));
			// The unzip fails, and good.txt, though listed first, must not be left in the target
			// either.
			assertEquals(false, out.get("unzipped"));
			assertFalse(new File(dir, "good.txt").exists());
			// evil.txt would land beside out, in its parent folder.
			assertFalse(new File(dir.getParentFile(), "evil.txt").exists());
		} finally {
			// Removes the temp folder with the zip even when an assertion fails.
			FileUtils.deleteDirectory(tmp.toFile());
		}
	}
}
