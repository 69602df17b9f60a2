/*
 * Reads a local file through the MediaStream operations with one read-only RandomAccessFile, whose
 * file pointer is the stream position shared by available, read and seek.
 */
package com.solteto.android.media.stream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MediaFileStream implements MediaStream {

	private RandomAccessFile inputStream = null;

	public MediaFileStream(File file) throws Exception {
		inputStream = new RandomAccessFile(file, "r");
	}

	@Override
	public long length() throws IOException {
		return inputStream.length();
	}

	@Override
	public long available() throws IOException {
		return inputStream.length() - inputStream.getFilePointer();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// At end of file -1 is returned instead of a read of 0 bytes.
		if (inputStream.length() == inputStream.getFilePointer()) {
			return -1;
		}

		// Fewer bytes than length may remain: those are read.
		int currLength = (int)Math.min(available(), (long)length);

		return inputStream.read(buffer, offset, currLength);
	}

	@Override
	public long seek(long pos) throws IOException {
		// A target past the end leaves the pointer unmoved, and the returned position shows where
		// it stayed.
		if (inputStream.length() >= pos) {
			inputStream.seek(pos);
		}

		return inputStream.getFilePointer();
	}

	@Override
	public void close() throws IOException {
		inputStream.close();
	}

}
