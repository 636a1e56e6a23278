/*
 * Reads a whole resource file as text in the chosen encoding into text; the runtime context
 * resolves the given name to a file.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Reads the text of a resource file with a specified encoding and returns it.
 * 
 */
@Function(description = "Reads text from a file.")
public class ReadFromFile implements IBaseExecutable {

	@InputVar(type = VariableType.FILE_RESOURCE, label = "File", description = "File to read from.")
	public String file = "";

	@InputVar(label = "Encoding", possibleValues = { "UTF-8", "ISO-8859-1", "US-ASCII", "UTF-16" })
	public String encoding = "UTF-8";

	@OutputVar(label = "Text", description = "The resulting text.")
	public String text = "";

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		File realFIle = context.findResourceFile(file);
		// A file that cannot be resolved is logged and the call returns without throwing, so text
		// keeps its empty default.
		if (realFIle == null) {
			context.getLog().error("No file found: {}", file);
			return;
		}

		// The stream is closed by try-with-resources even when reading fails; read and decode
		// errors propagate to the caller rather than being logged here.
		try (FileInputStream fin = new FileInputStream(realFIle)) {
			text = IOUtils.toString(fin, encoding);
		}
	}

}
