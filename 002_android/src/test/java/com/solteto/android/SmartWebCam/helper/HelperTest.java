/*
 * Checks the helper app's launcher activity and its receivers for the remote start and shutdown
 * broadcasts. The main app's processes and tasks are supplied by the ActivityManager shadow. The
 * helper acts after delays, so the tests wait with real sleeps and check both before and after
 * each deadline.
 */
package com.solteto.android.SmartWebCam.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solteto.android.SmartWebCam.helper.activity.MainActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

	private static final String MAIN_APP = "com.solteto.android.SmartWebCam";

	private Application app;
	private ShadowActivityManager activityManager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
	}

	@Test
	public void launchedMainActivityFinishesAtOnce() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		// setup runs create, start and resume, and the activity is already finishing by then.
		assertTrue(Robolectric.buildActivity(MainActivity.class, launch).setup().get().isFinishing());
	}

	@Test
	public void shutdownGoesHomeThenKillsTheMainAppAfterFiveSeconds() throws Exception {
		// There is a main process and a ":remote" one, so the kill must match the process name
		// exactly.
		activityManager.setProcesses(Arrays.asList(process(MAIN_APP, 4242), process(MAIN_APP + ":remote", 4343)));

		app.sendBroadcast(new Intent("android.intent.action.REMOTE_SERVER_SHUTDOWN"));
		// Idling delivers the broadcast to the receiver on the main looper.
		shadowOf(Looper.getMainLooper()).idle();

		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		// The process is not yet killed at 3 s, and is killed by 6.5 s.
		Thread.sleep(3000);
		assertFalse(ShadowProcess.wasKilled(4242));
		Thread.sleep(3500);
		assertTrue(ShadowProcess.wasKilled(4242));
		assertFalse(ShadowProcess.wasKilled(4343));
	}

	@Test
	public void startLaunchesMainWhenTheMainAppIsNotInFront() throws Exception {
		app.sendBroadcast(new Intent("android.intent.action.REMOTE_SERVER_START"));
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing is started by 25 s, and Main is started by 31 s.
		Thread.sleep(25000);
		assertNull(shadowOf(app).peekNextStartedActivity());
		Thread.sleep(6000);

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(MAIN_APP, MAIN_APP + ".Activity.Main"), started.getComponent());
		// The started intent marks the launch as a remote start.
		assertTrue(started.getBooleanExtra("EXTERNAL_REMOTE_START_FLAG", false));
	}

	@Test
	public void startIsBroadcastAgainWhenTheMainAppIsInFront() throws Exception {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(MAIN_APP, MAIN_APP + ".Activity.Main");
		// A task topped by the main app's Main activity makes that app count as in front.
		activityManager.setTasks(Collections.singletonList(task));
		activityManager.setProcesses(Collections.singletonList(process(MAIN_APP, 4242)));

		app.sendBroadcast(new Intent("android.intent.action.REMOTE_SERVER_START"));
		shadowOf(Looper.getMainLooper()).idle();
		// Waits the same 31 s after which the previous test expects Main to be started.
		Thread.sleep(31000);

		assertEquals("the test's broadcast and the helper's own", 2, countStarts());
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	private int countStarts() {
		int starts = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Counts every REMOTE_SERVER_START broadcast sent so far, including the one this test
			// sent.
			if ("android.intent.action.REMOTE_SERVER_START".equals(intent.getAction())) starts++;
		}
		return starts;
	}

	private static ActivityManager.RunningAppProcessInfo process(String name, int pid) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid, null);
		// Every process built here is marked foreground.
		info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		return info;
	}
}
