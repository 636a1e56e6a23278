package de.galvimex.starface.helpers;

/**
 * File system locations.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * @return the path of the directory for temporary files
	 */
	public static String getTempDir() {
		return System.getProperty("java.io.tmpdir");
	}
}
