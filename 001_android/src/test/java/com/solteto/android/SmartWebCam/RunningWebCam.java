/*
 * Base class for tests that need a live webcam. Before each test it sets up Phone, launches Main
 * with START_URI, waits for the server's port and starts the frame feeder. After each test it
 * stops the feeder before destroying Main. Subclasses reach the server through the protected
 * fields and AUTH.
 */
package com.solteto.android.SmartWebCam;

import android.app.Application;

import com.solteto.android.SmartWebCam.Activity.Main;
import com.solteto.android.media.WebCamera;

import jpeg.ShadowYuvImage;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Main launched in server mode from START_URI, its camera fed with frames, for each test.
 */
@Config(shadows = ShadowYuvImage.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class RunningWebCam {

	/**
	 * port=0 leaves the port to be read back from the server in startWebCam; user and pass are the
	 * credentials AUTH encodes.
	 */
	static final String START_URI = "webCamera:///startServer?port=0&authID=user&authPassword=pass"
			+ "&camera=Back&resolution=640x480&orientation=0&quality=80&fpsLimit=MAX"
			+ "&flashMode=off&focusMode=auto&orientationMethod=USE_EXIFHEADER";
	static final String AUTH = Wire.basic("user", "pass");

	protected Application app;
	protected ActivityController<Main> main;
	protected WebCamera webCamera;
	protected Thread feeder;
	protected int port;

	@Before
	public void startWebCam() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Phone.setUp(app);
		main = Phone.launch(app, START_URI);
		webCamera = Phone.webCamera(main.get());
		port = Phone.port(webCamera);
		feeder = Phone.feeder(webCamera);
	}

	@After
	public void stopWebCam() throws Exception {
		// The feeder is interrupted and joined first, so no frame reaches the camera while Main is
		// torn down.
		feeder.interrupt();
		feeder.join();
		main.pause().stop().destroy();
	}
}
