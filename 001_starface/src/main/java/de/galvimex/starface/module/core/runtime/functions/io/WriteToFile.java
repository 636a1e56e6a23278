package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Encodes a given String with a specified encoding and writes/appends it to a
 * given file.
 * 
 * 
 */
@Function(description = "Writes text to a file.")
public class WriteToFile extends FileFunction {

	@InputVar(type = VariableType.FILE_RESOURCE, label = "File", description = "File to write to.")
	public String file = "";

	@InputVar(label = "Encoding", possibleValues = { "UTF-8", "ISO-8859-1", "US-ASCII", "UTF-16" })
	public String encoding = "UTF-8";

	/**
	 * Whether to append to the file or overwrite it.
	 */
	@InputVar(label = "Append", description = "If true, the text will be appended to the file content. Otherwise, the existing content will be overwritten.")
	public Boolean append = false;

	/**
	 * The Text to write.
	 */
	@InputVar(label = "Text", description = "Text to write to the specified file.", guiHints = "TextArea")
	public String text = "";

	/**
	 * True if writing was successful.
	 */
	@OutputVar(description = "True if and only if the text was successfully written to the specified file.")
	public boolean successful;

	/**
	 * Perform write or append to file.
	 */
	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		// The target file is resolved by the shared helper before it is opened.
		File realFIle = createNewFile(context, file);

		// append false truncates existing content, append true writes at the end. A null append
		// fails on unboxing and is logged like any other write error.
		try (FileOutputStream fout = new FileOutputStream(realFIle, append)) {

			IOUtils.write(text, fout, encoding);
			// Set only after the whole text was written; try-with-resources then closes the
			// stream.
			this.successful = true;

		} catch (Exception e) {

			// Errors are logged, not rethrown, so the caller sees only successful staying false.
			context.getLog().error("An error occurred while writing to file: " + file, e);
		}
	}
}
