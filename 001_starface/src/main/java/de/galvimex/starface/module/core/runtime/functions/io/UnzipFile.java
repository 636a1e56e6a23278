package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;

/**
 * Unzips a zip-file to a given directory.
 * 
 */
@Function(description = "Unpacks a ZIP-File to a specified directory.")
public class UnzipFile extends FileFunction {

	@InputVar(label = "Target directory", description = "Unpack the contents of the ZIP-File into this directory.")
	public String targetDir = "";

	@InputVar(label = "ZIP File", description = "The Zip-File to unpack.")
	public String zipFileName = "";

	@OutputVar(label = "Success", description = "True if the ZIP-File was successful unpacked.")
	public boolean successful;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		// Records each created file and directory in creation order, so that a failure deletes
		// them newest first.
		Stack<String> extractedFilesStack = new Stack<String>();

		try {

			// Blank inputs leave successful false and log nothing.
			if (StringUtils.isNotBlank(this.zipFileName) && StringUtils.isNotBlank(this.targetDir)) {

				// Remove a trailing slash from targetDir
				this.targetDir = StringUtils.removeEnd(this.targetDir, "/");

				// Check if given target directory exist
				File checkTargetDir = this.createFilePath(context, targetDir);
				if (!checkTargetDir.exists()) {
					// mkdir creates only the last path level.
					checkTargetDir.mkdir();
				}

				// Check if given ZIP-File exists
				File checkZipFile = this.createFilePath(context, zipFileName);
				// A missing ZIP file leaves successful false and logs nothing.
				if (checkZipFile.exists()) {
					// Unzip

					try (ZipFile zipFile = new ZipFile(checkZipFile)) {

						String targetPath = checkTargetDir.getCanonicalPath() + File.separator;
						for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {

							// Read the Entry from Zip-File
							ZipEntry entry = entries.nextElement();

							File compressedFile = this.createFilePath(context, targetDir + "/" + entry.getName());

							// Check if the entrance is outside the target directory to prevent vulnerability
							if (!compressedFile.getCanonicalPath().startsWith(targetPath)) {

								throw new IOException("File is outside of destination directory = " + entry.getName());
							}

							if (compressedFile.exists()) {
								// An existing file is deleted before extraction and is not
								// restored if a later entry fails.
								compressedFile.delete();
							}

							// Create the File or the corresponding Folder
							if (entry.isDirectory()) {

								compressedFile.mkdirs();
								// When a directory entry comes before its files, popping newest
								// first removes the files before their directory.
								extractedFilesStack.push(compressedFile.getAbsolutePath());

							} else {

								// Check if corresponding Parent Directory exists
								File parentFolder = new File(compressedFile.getParent());
								if (!parentFolder.exists()) {
									parentFolder.mkdirs();
								}

								// Write the content of the entry to the file
								copyInputStream(zipFile.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(compressedFile)));
								extractedFilesStack.push(compressedFile.getAbsolutePath());
							}
						}

						// Set only after every entry has been extracted.
						this.successful = true;
					}
				}

			}

		} catch (IOException e) {

			// Cleanup runs only on IOException; any other exception propagates and leaves the
			// extracted files in place.
			context.getLog().error("Zip-File decompression was not successful. Deleting all " + "decrompressed files. Error: " + e);
			while (!extractedFilesStack.isEmpty()) {
				File file = new File(extractedFilesStack.pop());
				if (file.exists()) {
					file.delete();
				}
			}

			this.successful = false;
		}

	}

	/**
	 * Copies an input stream to an output stream and closes both.
	 * 
	 * @param in
	 *            the given stream
	 * @param out
	 *            the target stream
	 * @throws IOException
	 *             on io error
	 */
	public static void copyInputStream(InputStream in, OutputStream out) throws IOException {
		// Reads in 1024-byte chunks; the loop ends when read returns -1.
		byte[] buffer = new byte[1024];
		int len;

		// Both streams are closed when the copy ends, also when it throws.
		try (InputStream input = in; OutputStream output = out) {
			while ((len = input.read(buffer)) >= 0) {
				output.write(buffer, 0, len);
			}
		}
	}
}
