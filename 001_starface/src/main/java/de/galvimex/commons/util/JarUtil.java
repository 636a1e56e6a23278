package de.galvimex.commons.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Creates and extracts jar (zip) archives.
 */
public final class JarUtil {

	/**
	 * Written as "Created-By" into the manifest of the jars created afterwards; null writes none.
	 */
	public static String JAR_CREATOR;

	private JarUtil() {
	}

	/**
	 * Packs all files below {@code dir}, with paths relative to it. A null manifest writes none.
	 */
	public static void createJar(Manifest manifest, File dir, File target) throws IOException {
		createJar(manifest, dir, new ArrayList<>(FileUtils.listFiles(dir, null, true)), false, target);
	}

	/**
	 * Packs the given files with paths relative to {@code baseDir}. Directories in the list are
	 * packed with their content when {@code recursive} is set and skipped otherwise.
	 */
	public static void createJar(Manifest manifest, File baseDir, List<File> files, boolean recursive, File target)
			throws IOException {
		try (OutputStream out = new FileOutputStream(target);
				JarOutputStream jar = manifest == null ? new JarOutputStream(out) : new JarOutputStream(out, creatorManifest(manifest))) {
			for (File file : files) {
				if (file.isDirectory()) {
					if (recursive) {
						for (File child : FileUtils.listFiles(file, null, true)) {
							addEntry(jar, baseDir, child);
						}
					}
				} else {
					addEntry(jar, baseDir, file);
				}
			}
		}
	}

	private static Manifest creatorManifest(Manifest manifest) {
		Attributes main = manifest.getMainAttributes();
		main.putIfAbsent(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (JAR_CREATOR != null) {
			main.put(new Attributes.Name("Created-By"), JAR_CREATOR);
		}
		return manifest;
	}

	private static void addEntry(JarOutputStream jar, File baseDir, File file) throws IOException {
		String name = baseDir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
		JarEntry entry = new JarEntry(name);
		entry.setTime(file.lastModified());
		jar.putNextEntry(entry);
		Files.copy(file.toPath(), jar);
		jar.closeEntry();
	}

	/**
	 * Extracts all entries of the archive into {@code targetDir}, which is created if needed.
	 */
	public static void extractJar(File jarFile, File targetDir) throws IOException {
		File root = targetDir.getCanonicalFile();
		try (JarFile jar = new JarFile(jarFile)) {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				File file = new File(root, entry.getName()).getCanonicalFile();
				if (!file.toPath().startsWith(root.toPath())) {
					throw new IOException("Entry outside the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					FileUtils.forceMkdir(file);
				} else {
					FileUtils.forceMkdirParent(file);
					try (InputStream in = jar.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
						IOUtils.copy(in, out);
					}
				}
			}
		}
	}
}
