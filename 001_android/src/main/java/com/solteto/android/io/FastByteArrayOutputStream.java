package com.solteto.android.io;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * A byte array output stream that hands out its own buffer instead of a copy, so a frame can be
 * written on without copying it again.
 */
public class FastByteArrayOutputStream extends OutputStream {

	private byte[] buffer;
	private int size;

	public FastByteArrayOutputStream(int initSize) {
		buffer = new byte[initSize];
	}

	@Override
	public void write(int b) {
		ensureCapacity(size + 1);
		buffer[size++] = (byte)b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		ensureCapacity(size + len);
		System.arraycopy(b, off, buffer, size, len);
		size += len;
	}

	public void reset() {
		size = 0;
	}

	// The buffer itself: only its first getSize() bytes are written.
	public byte[] getByteArray() {
		return buffer;
	}

	public int getSize() {
		return size;
	}

	private void ensureCapacity(int capacity) {
		if(capacity > buffer.length) {
			buffer = Arrays.copyOf(buffer, Math.max(capacity, buffer.length * 2));
		}
	}
}
