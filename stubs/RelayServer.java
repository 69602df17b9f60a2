/*
 * Stand-in for the relay server that the webcam's client mode connects to
 * (webCamera:///startClient?ipAddress=..&port=..&hostID=..). The real relay is not part of this
 * code and can't be had; this one only takes what the webcam pushes.
 *
 * Run: java stubs/RelayServer.java PORT
 *
 * Each connection starts with POST /hosting, whose body is the webcam's hostInfo XML; the answer is
 * an HTTP 200 whose body is <proxyInfo id='N'/>, N counting the sessions. The multipart stream that
 * follows is read part by part: each part's payload is appended to a file in the current folder
 * named after the host id and the action (host1_AUDIO, host1_VIDEO), and one line is printed.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelayServer {

	private static final AtomicInteger sessions = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("relay listening on port " + server.getLocalPort());
		while (true) {
			final Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	private static void serve(Socket socket) {
		int session = 0;
		String action = "";
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			String requestLine = readLine(in);
			int contentLength = headers(in);
			if (!requestLine.startsWith("POST /hosting ")) {
				System.out.println("refused: " + requestLine);
				return;
			}
			byte[] body = new byte[contentLength];
			in.readFully(body);
			String hostInfo = new String(body, "UTF-8");
			String hostID = find(hostInfo, "<hostInfo id='([^']*)'");
			action = find(hostInfo, "<actionName>([^<]*)</actionName>");

			session = sessions.incrementAndGet();
			String reply = "<proxyInfo id='" + session + "'/>";
			// one write: the webcam reads the whole answer with a single read
			s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + reply.length()
					+ "\r\n\r\n" + reply).getBytes("UTF-8"));
			System.out.println("session " + session + ": host " + hostID + " " + action);

			readLine(in);
			headers(in);
			File file = new File(hostID.replaceAll("[^A-Za-z0-9._-]", "_") + action.replace('/', '_'));
			try (FileOutputStream out = new FileOutputStream(file, true)) {
				for (int part = 1; ; part++) {
					String boundary = readLine(in);
					int length = headers(in);
					byte[] payload = new byte[length];
					in.readFully(payload);
					out.write(payload);
					System.out.println("session " + session + " " + action + " part " + part + " " + boundary + ": " + length + " bytes");
				}
			}
		} catch (EOFException e) {
			System.out.println("session " + session + " " + action + " ended");
		} catch (IOException e) {
			System.out.println("session " + session + " " + action + " failed: " + e);
		}
	}

	// Reads header lines up to the blank one; returns the Content-Length, 0 when there is none.
	private static int headers(DataInputStream in) throws IOException {
		int contentLength = 0;
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			if (line.toLowerCase().startsWith("content-length:")) {
				contentLength = Integer.parseInt(line.substring(15).trim());
			}
		}
		return contentLength;
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) throw new EOFException();
			if (b != '\r') line.append((char) b);
		}
		return line.toString();
	}

	private static String find(String text, String pattern) {
		Matcher matcher = Pattern.compile(pattern).matcher(text);
		return matcher.find() ? matcher.group(1) : "";
	}
}
