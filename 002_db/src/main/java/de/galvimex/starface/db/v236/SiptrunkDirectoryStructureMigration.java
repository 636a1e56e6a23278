/*
 * Moves siptrunk provider certificates from the old directory tree into one bundle file per
 * provider under the new directory. migrate resolves both fixed paths on the FileSystem it is
 * given and returns at once when the old directory is missing. Otherwise it creates the new
 * directory and handles each all-digit subdirectory in turn. For each provider the .pem files are
 * read and joined into SiptrunkProvider-<id>.crt. Only after that write are the .pem files deleted
 * and the provider directory removed, if nothing else is left in it.
 */
package de.galvimex.starface.db.v236;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SiptrunkDirectoryStructureMigration {

	private static final Logger logger = LogManager.getLogger(SiptrunkDirectoryStructureMigration.class);

	public static final String SIPTRUNK_OLD_DIR = "/var/starface/trustedcas/custom";
	public static final String SIPTRUNK_NEW_DIR = "/var/starface/security/trust/siptrunk";
	/**
	 * Names are matched whole, so a directory "12" counts as a provider while "12a" or "old12" is
	 * skipped.
	 */
	private static final Predicate<String> SIPTRUNK_DIRECTORY_NAME_PATTERN = Pattern.compile("[0-9]+").asMatchPredicate();

	public static void migrate(FileSystem fileSystem) throws IOException {
		final var siptrunkOldPath = fileSystem.getPath(SIPTRUNK_OLD_DIR);
		final var siptrunkNewPath = fileSystem.getPath(SIPTRUNK_NEW_DIR);

		// Without the old directory nothing is done, not even creating the new one.
		if (!Files.exists(siptrunkOldPath)) return;

		Files.createDirectories(siptrunkNewPath);

		final var providerIdDirectoryNames = findProviderIdSubdirectories(siptrunkOldPath);
		for (String providerId : providerIdDirectoryNames) {
			moveCertificatesToCombinedProviderFile(siptrunkOldPath, siptrunkNewPath, providerId);
		}
	}

	private static List<String> findProviderIdSubdirectories(Path siptrunkPath) throws IOException {
		// Depth 1 yields the old directory itself plus its direct children. asMatchPredicate
		// matches the whole name, so only all-digit names pass.
		try (Stream<Path> stream = Files.walk(siptrunkPath, 1)) {
			return stream
					.filter(Files::isDirectory)
					.map(dir -> dir.getFileName().toString())
					.filter(SIPTRUNK_DIRECTORY_NAME_PATTERN)
					.toList();
		}
	}

	private static void moveCertificatesToCombinedProviderFile(Path siptrunkOldPath,
															   Path siptrunkNewPath,
															   String providerId) throws IOException {
		final var providerDir = siptrunkOldPath.resolve(providerId);
		final var combinedContent = new StringBuilder();
		// Files.list gives no fixed order, so the order of certificates inside the bundle follows
		// the directory listing.
		final var certificateFiles = certificateFiles(providerDir);

		for (Path certificateFile : certificateFiles) {
			final var fileContent = Files.readString(certificateFile);
			// Trimming and then adding one newline leaves each certificate with exactly one line
			// break after it, e.g. "A\n\n" becomes "A\n"; a provider with no .pem files gets an
			// empty bundle.
			combinedContent.append(fileContent.trim()).append("\n");
		}
		final var bundleFile = siptrunkNewPath.resolve("SiptrunkProvider-" + providerId + ".crt");
		// An existing bundle with the same name is overwritten, not appended to.
		Files.writeString(bundleFile, combinedContent, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

		cleanOldFiles(providerDir, certificateFiles);
	}

	private static List<Path> certificateFiles(Path providerDir) throws IOException {
		try (Stream<Path> stream = Files.list(providerDir)) {
			return stream
					.filter(file -> file.getFileName().toString().endsWith(".pem"))
					.toList();
		}
	}

	private static void cleanOldFiles(Path providerDir, List<Path> certificateFiles) throws IOException {
		for (Path certificateFile : certificateFiles) {
			Files.deleteIfExists(certificateFile);
		}
		deleteDirectoryIfEmpty(providerDir);
	}

	private static void deleteDirectoryIfEmpty(Path providerDir) {
		// delete directory if empty fails with DirectoryNotEmptyException if not empty
		try {
			Files.deleteIfExists(providerDir);
		} catch (Exception ignore) {
			logger.warn("Directory {} is not empty and was not removed", providerDir);
		}
	}
}
