package com.solteto.android.SmartWebCam.Activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.solteto.android.media.WebCamera;

/**
 * The launcher: shows the webcam and starts it from the saved start URI, however it was launched
 * (by hand, at boot or from afar). While alive it restarts the webcam on REMOTE_SERVER_START.
 */
public class Main extends Activity {

	// Server mode with every setting that the webcam reads, used until a start URI is saved.
	private static final String DEFAULT_WEBCAMERA_URI =
		"webCamera:///startServer?port=8080&authID=&authPassword=" +
		"&camera=Back&resolution=640x480&orientation=0&quality=80&fpsLimit=MAX" +
		"&flashMode=off&focusMode=auto&orientationMethod=USE_EXIFHEADER&bootUpStartWebCam=manually";

	private WebCamera webCamera;

	private final BroadcastReceiver remoteStartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			webCamera.Stop();
			startWebCam();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webCamera = new WebCamera(this);
		setContentView(webCamera);
		registerReceiver(remoteStartReceiver, new IntentFilter("android.intent.action.REMOTE_SERVER_START"));
		startWebCam();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(remoteStartReceiver);
		webCamera.Stop();
		super.onDestroy();
	}

	private void startWebCam() {
		SharedPreferences pref = getSharedPreferences("pref", Activity.MODE_PRIVATE);
		String webCameraURI = pref.getString("WEBCAMERA_HISTORY", null);
		if(webCameraURI == null) {
			webCameraURI = DEFAULT_WEBCAMERA_URI;
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("WEBCAMERA_HISTORY", webCameraURI);
			editor.commit();
		}

		webCamera.Start(webCameraURI);
		webCamera.startPreview();
	}
}
