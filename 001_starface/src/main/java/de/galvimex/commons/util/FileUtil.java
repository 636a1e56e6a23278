package de.galvimex.commons.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * File operations beyond commons-io.
 */
public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * Moves a file or directory to {@code target}, the full new path. An existing target is
	 * replaced. Works across file systems.
	 */
	public static void move(File source, File target) throws IOException {
		if (target.exists()) {
			FileUtils.forceDelete(target);
		}
		if (source.isDirectory()) {
			FileUtils.moveDirectory(source, target);
		} else {
			FileUtils.moveFile(source, target);
		}
	}

	/**
	 * Copies the directory tree into {@code target}, which is created if missing, merging it with
	 * what is there. Existing files are replaced only with {@code overwrite}.
	 */
	public static void copyDir(File source, File target, boolean overwrite) throws IOException {
		FileUtils.forceMkdir(target);
		File[] children = source.listFiles();
		if (children == null) {
			throw new IOException("Cannot list " + source.getAbsolutePath());
		}
		for (File child : children) {
			File dest = new File(target, child.getName());
			if (child.isDirectory()) {
				copyDir(child, dest, overwrite);
			} else if (overwrite || !dest.exists()) {
				FileUtils.copyFile(child, dest);
			}
		}
	}

	/**
	 * Sets or clears the execute permission of the file for everybody.
	 */
	public static void setExecuteFlagOnFile(File file, boolean executable) throws IOException {
		if (!file.setExecutable(executable, false)) {
			throw new IOException("Cannot change the execute flag of " + file.getAbsolutePath());
		}
	}
}
