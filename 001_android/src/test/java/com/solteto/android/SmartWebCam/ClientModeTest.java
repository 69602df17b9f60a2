/*
 * Robolectric tests of client mode. The first test starts a relay program in a separate JVM on a
 * free port. It launches Main with a startClient URI for host1 and lets a feeder thread supply
 * frames. It then checks the sessions the relay printed and the files it saved. The second test
 * plays the relay on a raw socket and answers with an empty proxy id. It checks that the audio
 * session ends and that the hosting request carried the password as written.
 */
package com.solteto.android.SmartWebCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solteto.android.SmartWebCam.Activity.Main;
import com.solteto.android.media.WebCamera;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jpeg.ShadowYuvImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Client mode pushes audio and video to a relay server (the stand-in stubs/RelayServer.java).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImage.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientModeTest {

	@Test
	public void clientModeGetsItsProxyIdAndPushesAudioAndVideoToTheRelay() throws Exception {
		// Binding port 0 picks a free port; the socket is closed again so the relay can bind it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		File folder = Files.createTempDirectory(new File("target").toPath(), "relay").toFile();
		// Runs the relay's source file with the current JVM's java launcher. Its working folder is
		// the temp folder where host1_VIDEO and host1_AUDIO are read later.
		Process relay = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				new File("../stubs/RelayServer.java").getAbsolutePath(), Integer.toString(port))
				.directory(folder).redirectErrorStream(true).start();
		final List<String> printed = Collections.synchronizedList(new ArrayList<String>());
		final BufferedReader output = new BufferedReader(new InputStreamReader(relay.getInputStream()));
		new Thread() {
			@Override
			public void run() {
				try {
					// Draining the relay's output keeps its pipe from filling; the lines collected
					// are what the assertions check.
					for (String line; (line = output.readLine()) != null; ) printed.add(line);
				} catch (Exception e) {
				}
			}
		}.start();
		// Waits up to 10 s (200 × 50 ms) for the relay's first line before the phone connects.
		for (int i = 0; i < 200 && printed.isEmpty(); i++) Thread.sleep(50);

		Application app = RuntimeEnvironment.getApplication();
		Phone.setUp(app);
		ActivityController<Main> main = Phone.launch(app, RunningWebCam.START_URI
				.replace("startServer?port=0", "startClient?ipAddress=127.0.0.1&port=" + port + "&hostID=host1"));
		Thread feeder = Phone.feeder(Phone.webCamera(main.get()));
		// Polls up to 10 s (100 × 100 ms) for AUDIO and VIDEO both to reach part 2; the assertions
		// below decide the result either way.
		for (int i = 0; i < 100 && !(printed.toString().contains("/AUDIO part 2") && printed.toString().contains("/VIDEO part 2")); i++) {
			Thread.sleep(100);
		}
		feeder.interrupt();
		main.pause().stop().destroy();
		relay.destroy();

		assertTrue(printed.toString(), printed.contains("session 1: host host1 /AUDIO"));
		assertTrue(printed.toString(), printed.contains("session 2: host host1 /VIDEO"));
		byte[] video = Files.readAllBytes(new File(folder, "host1_VIDEO").toPath());
		// 0xff 0xd8 is the JPEG start-of-image marker, so the saved video begins with a JPEG
		// frame.
		assertEquals((byte) 0xff, video[0]);
		assertEquals((byte) 0xd8, video[1]);
		byte[] audio = Files.readAllBytes(new File(folder, "host1_AUDIO").toPath());
		assertTrue(audio.length > 0);
		for (byte b : audio) assertEquals((byte) 0xce, b);
	}

	@Test
	public void relayAnsweringNoProxyIdEndsTheSession() throws Exception {
		final ServerSocket relay = new ServerSocket(0);
		final byte[] hosting = new byte[4096];
		new Thread() {
			@Override
			public void run() {
				try {
					Socket socket = relay.accept();
					// A single read captures the hosting request, which is later searched for the
					// password.
					socket.getInputStream().read(hosting);
					// Replies with a proxyInfo whose id is empty, then keeps the socket open for 1
					// s before closing it.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n<proxyInfo id=''/>".getBytes());
					Thread.sleep(1000);
					socket.close();
				} catch (Exception e) {
				}
			}
		}.start();

		WebCamera webCamera = new WebCamera(RuntimeEnvironment.getApplication());
		List<String> events = Phone.sessionEvents(webCamera);
		// The password holds $ and a backslash; the assertion below checks that they appear
		// unchanged in the request.
		webCamera.startAudioSession("127.0.0.1", relay.getLocalPort(), "host1", "user", "pa$s\\1");
		relay.close();
		// This is checked right after the call, so the end event must already be recorded when
		// startAudioSession returns.
		assertEquals("[end /AUDIO]", events.toString());
		assertTrue(new String(hosting).contains("<authPassword>pa$s\\1</authPassword>"));
	}
}
