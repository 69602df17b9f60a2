/*
 * Runs the app for a while instead of asserting anything. After Phone.setUp and creating the
 * recordings folder, it can save a start.uri property as WEBCAMERA_HISTORY, then launches
 * whichever activity the package's launch intent names. It loops until start.seconds (default 60)
 * have passed, idling the main looper, printing the server address once the port is known, and
 * feeding a new frame about every 100 ms. At the end it takes the activity through pause, stop and
 * destroy.
 */
package com.solteto.android.SmartWebCam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solteto.android.media.WebCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jpeg.ShadowYuvImage;

/**
 * Starts the main app in its host, Robolectric, as the launcher would, with Phone playing the
 * phone (and the app's recordings folder): the camera gets a changing frame about ten times a second.
 * Run: mvn -pl 001_android test -Dtest=StartMain [-Dstart.uri=webCamera:///...] [-Dstart.seconds=60]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImage.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Phone.setUp(context);
		Phone.recordings(context);
		String startURI = System.getProperty("start.uri");
		// An absent or empty property leaves whatever URI is already saved, or none, for Main to
		// use.
		if (startURI != null && !startURI.isEmpty()) {
			context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("WEBCAMERA_HISTORY", startURI).commit();
		}

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher class is resolved by name from the launch intent, so the run starts
		// whatever activity the manifest declares as launcher.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		WebCamera webCamera = Phone.webCamera(controller.get());

		long seconds = Long.parseLong(System.getProperty("start.seconds", "60"));
		long end = System.currentTimeMillis() + seconds * 1000;
		boolean printed = false;
		for (int n = 0; System.currentTimeMillis() < end; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			// The address is printed once, after the server has a port, with the URI's "webcam"
			// replaced by "http".
			if (!printed && webCamera.getServer().getLocalPort() > 0) {
				System.out.println("SmartWebCam serves at " + webCamera.getServer().getWebCamURI().replace("webcam", "http"));
				printed = true;
			}
			Phone.feed(webCamera, n);
			Thread.sleep(100);
		}
		controller.pause().stop().destroy();
	}
}
