package de.galvimex.commons.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.LinkedList;

import org.apache.commons.io.input.ReversedLinesFileReader;

/**
 * Reads the last lines of a text file, like the tail command.
 */
public class Tail {

	private final File file;

	public Tail(File file) {
		this.file = file;
	}

	/**
	 * @return the last {@code numberOfLines} lines joined with '\n'; empty if the file is missing
	 */
	public String getLinesAsString(int numberOfLines) {
		if (!file.isFile()) {
			return "";
		}
		LinkedList<String> lines = new LinkedList<>();
		try (ReversedLinesFileReader reader = ReversedLinesFileReader.builder().setFile(file)
				.setCharset(Charset.defaultCharset()).get()) {
			String line;
			while (lines.size() < numberOfLines && (line = reader.readLine()) != null) {
				lines.addFirst(line);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + file.getAbsolutePath(), e);
		}
		return String.join("\n", lines);
	}
}
