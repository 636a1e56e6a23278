/*
 * Encodes text with the named charset and writes it to a caller-supplied output stream, which is
 * left open.
 */
package de.galvimex.starface.module.core.runtime.functions.io;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

import java.io.OutputStream;
import java.io.OutputStreamWriter;

@Function(
	description = "Writes text to an output stream using the specified character encoding."
)
public class WriteToStream implements IBaseExecutable {

	/**
	 * The output stream to write the text to.
	 */
	@InputVar(label = "Output stream", description = "Stream to write to.")
	public OutputStream outputStream;
	
	/**
	 * The text to write to the stream.
	 */
	@InputVar(label = "Text", description = "Text content to write or append to the output stream.")
	public String text = "";

	/**
	 * Encoding used to write the text.
	 */
	@InputVar(label = "Encoding", possibleValues = { "UTF-8", "ISO-8859-1", "US-ASCII", "UTF-16" })
	public String encoding = "UTF-8";

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		// A missing stream makes the call a silent no-op.
		if (outputStream == null) {
			return;
		}

		// An unknown encoding name makes this constructor throw UnsupportedEncodingException
		// before anything is written.
		OutputStreamWriter writer = new OutputStreamWriter(outputStream, this.encoding);

		writer.write(this.text);
		// The writer buffers encoded characters, so without this flush some text could fail to
		// reach the stream; it is flushed rather than closed so that the caller's stream stays
		// usable.
		writer.flush();
	}
}
