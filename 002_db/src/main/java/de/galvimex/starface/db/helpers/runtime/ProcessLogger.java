/*
 * Turns a process output stream into log4j calls: Commons Exec's LogOutputStream splits the bytes
 * into lines, and each line is written to the given Logger at the chosen level.
 */
package de.galvimex.starface.db.helpers.runtime;

import java.io.IOException;

import org.apache.commons.exec.LogOutputStream;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class ProcessLogger extends LogOutputStream {

	private Logger log;
	private Level logLevel;

	public ProcessLogger(Logger log, Level level) {
		// The parent stores this number and passes it with every line to processLine.
		super(level.intLevel());
		this.logLevel = level;
		this.log = log;
	}

	@Override
	protected void processLine(String line, int level) {
		// In log4j, smaller intLevel values are more severe. A level matching none of the six
		// branches, such as OFF or a custom level, drops the line.
		if (level >= logLevel.intLevel()) {
			if (level == Level.TRACE.intLevel()) {
				log.trace(line);
			} else if (level == Level.INFO.intLevel()) {
				log.info(line);
			} else if (level == Level.DEBUG.intLevel()) {
				log.debug(line);
			} else if (level == Level.WARN.intLevel()) {
				log.warn(line);
			} else if (level == Level.ERROR.intLevel()) {
				log.error(line);
			} else if (level == Level.FATAL.intLevel()) {
				log.fatal(line);
			}
		}
	}

	@Override
	public void close() throws IOException {
		super.close();
	}

	@Override
	public void flush() {
		super.flush();
	}

}
