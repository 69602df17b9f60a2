package com.solteto.android.SmartWebCam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.os.Environment;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.ViewGroup;

import com.solteto.android.SmartWebCam.Activity.Main;
import com.solteto.android.media.WebCamera;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the phone's part for the start launcher and the tests: Wi-Fi address 127.0.0.1, an
 * ANDROID_ID, the back and front cameras, the UDP announcement kept on this machine, and a
 * microphone that hears a steady level in real time.
 */
public final class Phone {

	public static final short MIC_LEVEL = 1000;
	public static final int WIDTH = 640;
	public static final int HEIGHT = 480;

	private Phone() {
	}

	public static void setUp(Context context) throws Exception {
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-phone");

		for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			info.orientation = 90;
			ShadowCamera.addCameraInfo(facing, info);
		}

		context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("BROADCAST_ADDRESS", "127.0.0.1").commit();

		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				try {
					Thread.sleep(sizeInShorts * 1000L / 16000);
				} catch (InterruptedException e) {
					return 0;
				}
				java.util.Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, MIC_LEVEL);
				return sizeInShorts;
			}
		});
	}

	// Saves the start URI and launches Main as the launcher does.
	public static ActivityController<Main> launch(Context context, String startURI) {
		context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("WEBCAMERA_HISTORY", startURI).commit();
		return Robolectric.buildActivity(Main.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
	}

	public static int port(WebCamera webCamera) throws InterruptedException {
		for (int i = 0; i < 100 && webCamera.getServer().getLocalPort() <= 0; i++) Thread.sleep(50);
		return webCamera.getServer().getLocalPort();
	}

	// Feeds the camera a changing frame ten times a second until stopped.
	public static Thread feeder(final WebCamera webCamera) {
		Thread feeder = new Thread() {
			@Override
			public void run() {
				for (int n = 0; !isInterrupted(); n++) {
					try {
						feed(webCamera, n);
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					} catch (RuntimeException e) {
						// the camera is being changed
					}
				}
			}
		};
		feeder.start();
		return feeder;
	}

	// The webcam's session events as they come: "start /SERVER", "end /AUDIO", ...
	public static List<String> sessionEvents(WebCamera webCamera) {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		webCamera.setSessionListener(new WebCamera.SessionListener() {
			public void onSessionStart(Object sender, String type) { events.add("start " + type); }
			public void onSessionEnd(Object sender, String type) { events.add("end " + type); }
			public void onSessionError(Object sender, String type, String errorText) { events.add("error " + type); }
			public void onSessionUploadData(Object sender, String type) {}
		});
		return events;
	}

	// The app's recordings folder on the phone's storage, made if it is not there yet.
	public static File recordings(Context context) {
		File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName());
		folder.mkdirs();
		return folder;
	}

	public static WebCamera webCamera(Activity main) {
		return (WebCamera) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	// The camera that the webcam opened.
	public static Camera camera(WebCamera webCamera) {
		return ReflectionHelpers.getField(webCamera, "camera");
	}

	// An NV21 frame whose picture changes with n.
	public static byte[] frame(int n) {
		byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				frame[y * WIDTH + x] = (byte) ((x + y + n * 8) & 0xff);
			}
		}
		java.util.Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
		return frame;
	}

	public static void feed(WebCamera webCamera, int n) {
		shadowOf(camera(webCamera)).invokePreviewCallback(frame(n));
	}
}
