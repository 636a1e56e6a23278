package de.galvimex.commons.io;

import java.io.OutputStream;

/**
 * Keeps only the last {@code capacity} bytes written; older bytes are overwritten.
 */
public class CircularByteArrayOutputStream extends OutputStream {

	private final byte[] buffer;
	private int next;
	private boolean full;

	public CircularByteArrayOutputStream(int capacity) {
		this.buffer = new byte[capacity];
	}

	@Override
	public synchronized void write(int b) {
		buffer[next] = (byte) b;
		next = (next + 1) % buffer.length;
		if (next == 0) {
			full = true;
		}
	}

	/**
	 * @return the kept bytes, oldest first
	 */
	public synchronized byte[] toByteArray() {
		if (!full) {
			byte[] ret = new byte[next];
			System.arraycopy(buffer, 0, ret, 0, next);
			return ret;
		}
		byte[] ret = new byte[buffer.length];
		System.arraycopy(buffer, next, ret, 0, buffer.length - next);
		System.arraycopy(buffer, 0, ret, buffer.length - next, next);
		return ret;
	}
}
