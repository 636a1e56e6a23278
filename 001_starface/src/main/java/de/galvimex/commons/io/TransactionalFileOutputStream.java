package de.galvimex.commons.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes to a temporary file beside the target. {@link #close()} replaces the target with it in
 * one step; {@link #abort()} discards it and leaves the target as it was.
 */
public class TransactionalFileOutputStream extends FilterOutputStream {

	private final File target;
	private final File tempFile;
	private boolean finished;

	public TransactionalFileOutputStream(File target) throws IOException {
		this(target, File.createTempFile(target.getName() + ".", ".tmp", target.getAbsoluteFile().getParentFile()));
	}

	private TransactionalFileOutputStream(File target, File tempFile) throws IOException {
		super(new FileOutputStream(tempFile));
		this.target = target;
		this.tempFile = tempFile;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	/**
	 * Commits the written content to the target. Does nothing after abort or an earlier close.
	 */
	@Override
	public void close() throws IOException {
		if (finished) {
			return;
		}
		finished = true;
		try {
			super.close();
			Files.move(tempFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} finally {
			Files.deleteIfExists(tempFile.toPath());
		}
	}

	/**
	 * Discards everything written; the target is not touched.
	 */
	public void abort() {
		if (finished) {
			return;
		}
		finished = true;
		try (OutputStream o = out) {
			// closed by try-with-resources
		} catch (IOException e) {
			// the content is dropped anyway
		}
		tempFile.delete();
	}
}
