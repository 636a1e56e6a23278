package de.galvimex.starface.util;

import de.galvimex.starface.db.helpers.runtime.ProcessExecutor;

import java.io.File;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts sound files with the sox command into the formats of phones and Asterisk. The
 * results are new temporary files; the caller removes them.
 */
public class SoundConverter {

	private static final Logger log = LogManager.getLogger(SoundConverter.class);

	private static final long TIMEOUT_MILLIS = 60000;

	/**
	 * The wav format a phone family accepts as ring tone.
	 */
	public enum RingToneCompatibility {
		/** 8 kHz, mono, 16 bit signed PCM. */
		SNOM("-e", "signed-integer", "-b", "16"),
		/** 8 kHz, mono, 8 bit mu-law. */
		YEALINK("-e", "u-law", "-b", "8");

		private final String[] encoding;

		RingToneCompatibility(String... encoding) {
			this.encoding = encoding;
		}
	}

	/**
	 * @param sourceSuffix the file type of the source, e.g. "mp3" or "wav"
	 * @return a new wav file in the phone family's ring tone format
	 */
	public File convertToWav(File source, String sourceSuffix, RingToneCompatibility compatibility) throws IOException {
		File target = File.createTempFile("sound-", ".wav");
		convert(source, sourceSuffix, target, "wav", "8000", compatibility.encoding);
		return target;
	}

	/**
	 * @return a new file in Asterisk's signed linear 16 kHz format (raw 16 bit, mono), suffix
	 *         "sln16"
	 */
	public File convertToSln16(File source, String sourceSuffix) throws IOException {
		File target = File.createTempFile("sound-", ".sln16");
		convert(source, sourceSuffix, target, "raw", "16000", "-e", "signed-integer", "-b", "16");
		return target;
	}

	private void convert(File source, String sourceSuffix, File target, String targetType, String rate, String... encoding)
			throws IOException {
		CommandLine command = new CommandLine("sox").addArgument("-t").addArgument(sourceSuffix, false)
				.addArgument(source.getAbsolutePath(), false).addArgument("-t").addArgument(targetType)
				.addArgument("-r").addArgument(rate).addArgument("-c").addArgument("1");
		for (String argument : encoding) {
			command.addArgument(argument);
		}
		command.addArgument(target.getAbsolutePath(), false);
		try {
			ProcessExecutor.executeCommand(command, log, Level.DEBUG, TIMEOUT_MILLIS);
		} catch (IOException e) {
			target.delete();
			throw e;
		}
	}
}
