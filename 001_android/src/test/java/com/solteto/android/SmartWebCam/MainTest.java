/*
 * Checks Main as the launcher activity. Main reads the start URI from WEBCAMERA_HISTORY in "pref"
 * and starts the WebCamera server on that URI's port. A REMOTE_SERVER_START broadcast restarts the
 * server on the same port, and destroying Main closes it. A boot test also covers the app's
 * response to ACTION_BOOT_COMPLETED. Phone.setUp supplies Wi-Fi, cameras and microphone before
 * each test.
 */
package com.solteto.android.SmartWebCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solteto.android.SmartWebCam.Activity.Main;
import com.solteto.android.media.WebCamera;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher starts the webcam and keeps it running; boot starts it when set so.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Phone.setUp(app);
	}

	@Test
	public void launcherStartsTheWebCamOnTheSavedPortAndRestartsItOnRemoteStart() throws Exception {
		// START_URI's port=0 is replaced with a fixed port so the same number can be checked after
		// the restart.
		ActivityController<Main> main = Phone.launch(app, RunningWebCam.START_URI.replace("port=0", "port=18081"));
		WebCamera webCamera = Phone.webCamera(main.get());
		assertEquals(18081, Phone.port(webCamera));
		// The head map holds the status line under the empty key.
		assertEquals("HTTP/1.1 200 OK", new Wire(18081).get("/BROWSER", RunningWebCam.AUTH).head().get(""));

		// The listener is attached after the first start, so only the restart's session events are
		// recorded.
		List<String> events = Phone.sessionEvents(webCamera);
		app.sendBroadcast(new Intent("android.intent.action.REMOTE_SERVER_START"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(18081, Phone.port(webCamera));
		assertEquals("HTTP/1.1 200 OK", new Wire(18081).get("/BROWSER", RunningWebCam.AUTH).head().get(""));
		// The new server announces its start before it takes a request.
		assertTrue(events.toString(), events.contains("end /SERVER"));
		// The old server's end must come before the latest server start.
		assertTrue(events.toString(), events.indexOf("end /SERVER") < events.lastIndexOf("start /SERVER"));

		main.pause().stop().destroy();
		// Once Main is destroyed the server reports -1 as its port.
		assertEquals(-1, webCamera.getServer().getLocalPort());
	}

	@Test
	public void withoutASavedUriTheDefaultServerModeUriIsSavedAndStarted() throws Exception {
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		String saved = app.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("WEBCAMERA_HISTORY", "");
		// With nothing saved, Main writes a default server-mode URI with port 8080 and
		// bootUpStartWebCam=manually, then serves on 8080.
		assertTrue(saved, saved.startsWith("webCamera:///startServer?port=8080&") && saved.contains("bootUpStartWebCam=manually"));
		assertEquals(8080, Phone.port(Phone.webCamera(main.get())));
		main.pause().stop().destroy();
	}

	@Test
	public void bootStartsMainOnlyWhenTheSavedUriSaysAutomatically() {
		// Three saved URIs: no boot parameter, manually and automatically. Only the last starts
		// Main, with BOOTUP_START_WEBCAM set to true.
		for (String setting : new String[] {null, "manually", "automatically"}) {
			app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("WEBCAMERA_HISTORY",
					"webCamera:///startServer?port=8080" + (setting == null ? "" : "&bootUpStartWebCam=" + setting)).commit();
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			shadowOf(Looper.getMainLooper()).idle();

			Intent started = shadowOf(app).getNextStartedActivity();
			if (!"automatically".equals(setting)) {
				assertNull(setting, started);
			} else {
				assertEquals(Main.class.getName(), started.getComponent().getClassName());
				assertTrue(started.getBooleanExtra("BOOTUP_START_WEBCAM", false));
			}
		}
	}
}
