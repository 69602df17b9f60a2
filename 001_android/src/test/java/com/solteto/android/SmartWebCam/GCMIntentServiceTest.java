/*
 * Drives GCMIntentService the way GCM delivery does: each message is broadcast to the manifest's
 * receiver, and the service intent that receiver starts is captured and run through Robolectric.
 * Effects are read back from the "pref" shared preferences, the activities started and the
 * broadcasts sent. Payloads travel URL-encoded under an extra whose key names the message kind,
 * and alerts arrive as WakeAlert intents that alert() builds and inspects. The helpers poll with
 * short sleeps, so results that land after startCommand returns are still seen. The fields hold
 * the application, its preferences and the last WakeAlert built.
 */
package com.solteto.android.SmartWebCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.solteto.android.SmartWebCam.Activity.Main;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Push messages reach GCMIntentService through the manifest's GCM receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	/**
	 * Registered webcam list whose %d is filled with a port. Its hostID is lowercase while the
	 * WEBCAM push below uses 'CAM-1', so that test passes only if host ids match regardless of
	 * case.
	 */
	private static final String WEBCAM_LIST = "<?xml version='1.0' encoding='UTF-8'?><webCamList><webCam hostID='cam-1'>"
			+ "<webCamURI>webcam://cam-1</webCamURI><portNumber>%d</portNumber><privateIP>127.0.0.1</privateIP>"
			+ "<publicIP>198.51.100.7</publicIP></webCam></webCamList>";

	private Application app;
	private SharedPreferences pref;
	/**
	 * Set by alert(), so a test can click the dialog's button and then check whether the activity
	 * finished and what it started.
	 */
	private WakeAlert shown;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		pref = app.getSharedPreferences("pref", Context.MODE_PRIVATE);
		// Granted so that the broadcasts gcm() sends from the app carry the permission GCM's own
		// sender holds.
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
	}

	@Test
	public void registrationIdIsKeptAndRemoved() throws Exception {
		// A REGISTRATION intent with registration_id stores the id under GCM_REGISTRATION_ID;
		// waitFor polls because the write may land after startCommand returns.
		gcm("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg-1");
		waitFor("GCM_REGISTRATION_ID", true);
		assertEquals("reg-1", pref.getString("GCM_REGISTRATION_ID", ""));

		// An unregistered extra naming this package removes the stored id again.
		gcm("com.google.android.c2dm.intent.REGISTRATION", "unregistered", app.getPackageName());
		waitFor("GCM_REGISTRATION_ID", false);
	}

	@Test
	public void webCamMessageUpdatesTheRegisteredWebCamNotifiesAndAlerts() throws Exception {
		// The stored entry has port 8080 and the push carries 9090 and new addresses for the same
		// host, so the check below needs the entry replaced in place rather than a second one
		// added.
		pref.edit().putString("REGIST_WEBCAMLIST_XML", String.format(WEBCAM_LIST, 8080)).commit();
		push("WEBCAM", "<webCam hostID='CAM-1'><webCamURI>webcam://cam-1</webCamURI><portNumber>9090</portNumber>"
				+ "<privateIP>192.0.2.10</privateIP><publicIP>203.0.113.5</publicIP></webCam>");

		// A WEBCAM alert must close by itself within the six seconds alert() idles.
		AlertDialog alert = alert(true);
		assertEquals("WebCamMessage", shadowOf(alert).getTitle());
		// The message is the private and public address joined by " / ".
		assertEquals("192.0.2.10 / 203.0.113.5", shadowOf(alert).getMessage());
		String list = pref.getString("REGIST_WEBCAMLIST_XML", "");
		assertTrue(list, list.contains("<portNumber>9090</portNumber><privateIP>192.0.2.10</privateIP><publicIP>203.0.113.5</publicIP>"));
		boolean notified = false;
		// Any recorded broadcast with this action passes; neither order nor count matters.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) notified |= "ACTION_NOTIFY_SMART_WEBCAM".equals(intent.getAction());
		assertTrue(notified);
	}

	@Test
	public void motionDetectAlertLinksToTheWebCamWhereItAnswers() throws Exception {
		// A listening socket on a free port makes the registered private address answer, which
		// decides where the alert's link points.
		ServerSocket webCam = new ServerSocket(0);
		pref.edit().putString("REGIST_WEBCAMLIST_XML", String.format(WEBCAM_LIST, webCam.getLocalPort())).commit();
		// This message has action='PUSH_MESSAGE', and its alert stays up until the user answers.
		push("MOTION_DETECT", "<motionDetect id='rec-1' hostID='cam-1' action='PUSH_MESSAGE'><title>Motion</title>"
				+ "<message>At the door</message></motionDetect>");
		AlertDialog alert = alert(false);
		assertEquals("Motion", shadowOf(alert).getTitle());
		assertEquals("At the door", shadowOf(alert).getMessage());
		// Clicking the positive button finishes the WakeAlert and starts an ACTION_VIEW on http at
		// the private address and the registered port.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown.isFinishing());
		Intent view = shadowOf(shown).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:" + webCam.getLocalPort(), view.getDataString());
		// With the socket closed, the private address no longer answers for the next message.
		webCam.close();

		// the private address no longer answers: the public one, and a recording to play
		push("MOTION_DETECT", "<motionDetect id='rec-2' hostID='cam-1'><title>Motion</title><message>Recorded</message></motionDetect>");
		// The WakeAlert intent is checked without building the activity: a PLAY button and an
		// avplayer URI on the public address whose mediaID is the message's id attribute.
		Intent alertIntent = started();
		assertEquals("PLAY", alertIntent.getStringExtra("positiveButton"));
		assertEquals("avplayer://198.51.100.7:" + webCam.getLocalPort() + "?mediaID=rec-2", alertIntent.getDataString());
	}

	@Test
	public void remoteShutdownNeedsTheSavedCredentials() throws Exception {
		// ABNORMAL_EXIT_FLAG starts true so that a shutdown clearing it can be seen; the saved
		// registration id matches the body that remote() puts in <auth>.
		pref.edit().putString("WEBCAMERA_HISTORY", RunningWebCam.START_URI).putString("GCM_REGISTRATION_ID", "reg-self")
				.putBoolean("ABNORMAL_EXIT_FLAG", true).commit();
		// With a wrong password nothing happens. There is nothing to poll for, so a fixed
		// one-second sleep precedes the check that the flag is still set.
		push("REMOTE_SERVER", remote("shutdown", "wrong"));
		Thread.sleep(1000);
		assertTrue(pref.getBoolean("ABNORMAL_EXIT_FLAG", false));

		// With START_URI's password, shutdown starts the home screen, clears the flag and
		// broadcasts REMOTE_SERVER_SHUTDOWN.
		push("REMOTE_SERVER", remote("shutdown", "pass"));
		Intent home = started();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(pref.getBoolean("ABNORMAL_EXIT_FLAG", true));
		boolean shutdown = false;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) shutdown |= "android.intent.action.REMOTE_SERVER_SHUTDOWN".equals(intent.getAction());
		assertTrue(shutdown);
	}

	@Test
	public void remoteStartLaunchesMainWhenItIsNotInFront() throws Exception {
		// No activity of the app is in front here, so remote start must launch Main and set
		// REMOTE_START_FLAG.
		pref.edit().putString("WEBCAMERA_HISTORY", RunningWebCam.START_URI).putString("GCM_REGISTRATION_ID", "reg-self").commit();
		push("REMOTE_SERVER", remote("start", "pass"));
		Intent start = started();
		assertEquals(Main.class.getName(), start.getComponent().getClassName());
		assertTrue(pref.getBoolean("REMOTE_START_FLAG", false));
	}

	@Test
	public void simpleMessageIsAlertedUnderTheAppName() throws Exception {
		push("SIMPLE_MESSAGE", "Hello from afar");
		AlertDialog alert = alert(false);
		assertEquals("SmartWebCam", shadowOf(alert).getTitle());
		assertEquals("Hello from afar", shadowOf(alert).getMessage());
	}

	/**
	 * The id 'user' and the body reg-self match START_URI's credentials and the saved registration
	 * id, and only the control name and password vary between calls.
	 */
	private static String remote(String control, String password) {
		return "<remoteServer><control name='" + control + "'><auth id='user' password='" + password + "'>reg-self</auth></control></remoteServer>";
	}

	private void push(String key, String value) throws Exception {
		// The payload goes URL-encoded in UTF-8 under the message-kind key.
		gcm("com.google.android.c2dm.intent.RECEIVE", key, URLEncoder.encode(value, "UTF-8"));
	}

	// As GCM delivers it: a broadcast to the manifest's receiver, which hands it on to the service.
	private void gcm(String action, String key, String value) {
		// Carrying the package name as category is the way GCM addresses its broadcasts. Idling
		// the main looper delivers the broadcast; the service intent the receiver started is then
		// taken from the shadow and run with flags 0 and start id 1.
		app.sendBroadcast(new Intent(action).addCategory(app.getPackageName()).putExtra(key, value));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
	}

	/**
	 * Up to 200 tries 50 ms apart, about ten seconds. Each call takes the next intent off the
	 * queue of started activities, so every start is seen only once.
	 */
	private Intent started() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) return intent;
			Thread.sleep(50);
		}
		throw new AssertionError("no activity started");
	}

	// Shows the WakeAlert that the message started; an auto-dismissed one closes by itself.
	private AlertDialog alert(boolean autoDismiss) throws InterruptedException {
		Intent intent = started();
		assertEquals(WakeAlert.class.getName(), intent.getComponent().getClassName());
		shown = Robolectric.buildActivity(WakeAlert.class, intent).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		// Advancing the main looper by six seconds lets a dismiss timer fire, after which
		// isFinishing() must equal autoDismiss.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(autoDismiss, shown.isFinishing());
		return alert;
	}

	private void waitFor(String key, boolean present) throws InterruptedException {
		// Up to 100 tries 50 ms apart, about five seconds; the assert after the loop reports the
		// state if it never changed.
		for (int i = 0; i < 100 && pref.contains(key) != present; i++) Thread.sleep(50);
		assertEquals(present, pref.contains(key));
	}
}
