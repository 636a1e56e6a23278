/*
 * Decodes everything left in a caller-supplied input stream into text using a named character set,
 * and falls back to UTF-8 when no encoding is given.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@Function(
	description = "Reads a text from an input stream using the character encoding specified. "
		+ "Documentation on available character encodings can be found at 'http://www.iana.org/assignments/character-sets'."
)
public class ReadFromStream implements IBaseExecutable {

	/**
	 * The input steam to read.
	 */
	@InputVar(label = "Read from", type = VariableType.INPUT_STREAM, description = "The input steam to read from.")
	public InputStream inputStream;

	/**
	 * Encoding of the read text. Default is UTF8.
	 */
	@InputVar(label = "Encoding", possibleValues = { "UTF-8", "ISO-8859-1", "US-ASCII", "UTF-16" })
	public String encoding = "UTF-8";

	/**
	 * Text that is read from the stream.
	 */
	@OutputVar(label = "Text", description = "Resulting text.")
	public String text = "";

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		// A missing stream is not an error: the function returns quietly and text keeps its empty
		// default.
		if (inputStream == null) {
			return;
		}

		// Blank means null, empty or whitespace only, so an encoding of " " becomes UTF-8 instead
		// of failing the charset lookup.
		if (StringUtils.isBlank(this.encoding)) {
			this.encoding = "UTF-8";
		}

		// Reads to the end of the stream but does not close it, which leaves closing to whoever
		// supplied the stream.
		this.text = IOUtils.toString(inputStream, this.encoding);
	}
}
