/*
 * Operations shared by the local-file and HTTP-backed media streams: size, remaining bytes,
 * reading, seeking and closing.
 */
package com.solteto.android.media.stream;

import java.io.IOException;

public interface MediaStream {

	public long length() throws IOException;
	public long available() throws IOException;

	public int read(byte[] buffer, int offset, int length) throws IOException;
	public long seek(long pos) throws IOException;
	public void close() throws IOException;

}
