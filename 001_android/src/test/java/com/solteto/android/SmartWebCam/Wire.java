/*
 * A minimal HTTP/1.1 client on one loopback socket: requests are written as plain text and replies
 * are read byte by byte from one stream. After each request, head must read the status and headers
 * before body, bytes or part read the payload. Several requests may follow one another on the same
 * socket.
 */
package com.solteto.android.SmartWebCam;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plain HTTP over a socket, the way the webcam's viewers talk to it.
 */
public final class Wire {

	public final Socket socket;
	public final DataInputStream in;

	public Wire(int port) throws IOException {
		socket = new Socket("127.0.0.1", port);
		// Every read waits at most 10 s, then throws SocketTimeoutException.
		socket.setSoTimeout(10000);
		in = new DataInputStream(socket.getInputStream());
	}

	public static String basic(String id, String password) {
		// The header line ends in CRLF, as get and post expect of each line in their headers
		// argument.
		return "Authorization: Basic " + Base64.getEncoder().encodeToString((id + ":" + password).getBytes()) + "\r\n";
	}

	public Wire send(String text) throws IOException {
		socket.getOutputStream().write(text.getBytes());
		return this;
	}

	public Wire get(String path, String headers) throws IOException {
		// The headers argument is inserted as is, and the final CRLF makes the blank line that
		// ends the request.
		return send("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + socket.getPort() + "\r\n" + headers + "\r\n");
	}

	public Wire post(String path, String headers, String body) throws IOException {
		// Content-Length counts bytes in the same default charset used to write the body.
		return send("POST " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + socket.getPort() + "\r\n" + headers
				+ "Content-Length: " + body.getBytes().length + "\r\n\r\n" + body);
	}

	public String line() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		// Stops at LF, drops every CR, and throws at end of stream.
		while ((b = in.read()) != '\n') {
			if (b < 0) throw new IOException("closed");
			if (b != '\r') line.write(b);
		}
		return line.toString();
	}

	// The status line under "", then the headers up to the blank line.
	public Map<String, String> head() throws IOException {
		Map<String, String> head = new LinkedHashMap<String, String>();
		head.put("", line());
		// Each line splits at its first colon; a repeated name keeps its last value.
		for (String line = line(); !line.isEmpty(); line = line()) {
			head.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
		}
		return head;
	}

	public byte[] bytes(int length) throws IOException {
		byte[] body = new byte[length];
		in.readFully(body);
		return body;
	}

	public byte[] body(Map<String, String> head) throws IOException {
		// A missing Content-Length makes parseInt throw NumberFormatException.
		return bytes(Integer.parseInt(head.get("Content-Length")));
	}

	// The next whole part of a multipart stream: skips to the boundary, returns its payload.
	public byte[] part(String boundary, Map<String, String> partHead) throws IOException {
		byte[] marker = ("--" + boundary + "\r\n").getBytes();
		for (int matched = 0; matched < marker.length; ) {
			int b = in.read();
			if (b < 0) throw new IOException("closed");
			// On a mismatch, the count restarts at 1 if the byte is '-', the marker's first byte,
			// and at 0 otherwise.
			matched = (b == marker[matched]) ? matched + 1 : (b == marker[0] ? 1 : 0);
		}
		for (String line = line(); !line.isEmpty(); line = line()) {
			partHead.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
		}
		return body(partHead);
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// The loop ends only at end of stream.
		for (int n; (n = in.read(buffer)) > 0; ) all.write(buffer, 0, n);
		return all.toByteArray();
	}

	public void close() throws IOException {
		socket.close();
	}
}
