package de.galvimex.starface.db.container;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Recognises backup files.
 */
public final class ContainerResolver {

	private ContainerResolver() {
	}

	/**
	 * @return the backup in the file; null if the file is missing or is no backup
	 */
	public static IManifestContainer getContainer(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry entry = zip.getEntry(SarContainer.MANIFEST);
			if (entry == null) {
				return null;
			}
			Properties manifest = new Properties();
			try (InputStream in = zip.getInputStream(entry)) {
				manifest.load(in);
			}
			return new SarContainer(file, manifest);
		} catch (IOException e) {
			return null;
		}
	}
}
