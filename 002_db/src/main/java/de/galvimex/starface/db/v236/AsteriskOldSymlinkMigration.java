/*
 * migrate resolves both directories on the given FileSystem and returns early when the Asterisk
 * directory does not exist. It then lists only the direct entries of that directory, keeps the
 * symbolic links and deletes each one whose normalized target lies under the STARFACE trust
 * directory. Subdirectories are not searched, and other links and regular files are left alone.
 */
package de.galvimex.starface.db.v236;

import static java.nio.file.Files.deleteIfExists;
import static java.nio.file.Files.exists;
import static java.nio.file.Files.list;
import static java.nio.file.Files.readSymbolicLink;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Deletes stale symlinks in /etc/asterisk/keys/trustedcas that point into /var/starface/trustedcas.
 */
public class AsteriskOldSymlinkMigration {

    public static final String ASTERISK_TRUST_DIR = "/etc/asterisk/keys/trustedcas";

    public static final String SF_ASTERISK_TRUST_DIR = "/var/starface/trustedcas";

    public static void migrate(FileSystem fileSystem) throws IOException {
        Path asteriskTrustDir = fileSystem.getPath(ASTERISK_TRUST_DIR);
        Path sfAsteriskTrustDir = fileSystem.getPath(SF_ASTERISK_TRUST_DIR);

        if (!exists(asteriskTrustDir)) {
            return;
        }

        deleteSymlinks(asteriskTrustDir, sfAsteriskTrustDir);
    }

    private static void deleteSymlinks(Path asteriskTrustDir, Path sfAsteriskTrustDir) throws IOException {
        List<Path> symlinks = findAllSymlinks(asteriskTrustDir);

        for (Path symlink : symlinks) {
            Path target = readSymbolicLink(symlink);
            // normalize drops ".." elements, and Path.startsWith compares whole name elements:
            // /var/starface/trustedcas/a.crt matches, while /var/starface/trustedcas2/a.crt and
            // /var/starface/trustedcas/../x do not. A relative target never matches the absolute
            // directory.
            if (target.normalize().startsWith(sfAsteriskTrustDir)) {
                deleteIfExists(symlink);
            }
        }
    }

    private static List<Path> findAllSymlinks(Path asteriskTrustDir) throws IOException {
        try (Stream<Path> stream = list(asteriskTrustDir)) {
            // Collecting to a list closes the directory stream before any entry is deleted.
            return stream.filter(Files::isSymbolicLink).toList();
        }
    }
}
