package com.solteto.android.SmartWebCam.helper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the helper app in its host, Robolectric: launches its launcher activity the way the
 * home screen does and prints whether it finished. Run: mvn -pl 002_android test -Dtest=StartHelper
 */
@RunWith(RobolectricTestRunner.class)
public class StartHelper {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(launcher.getSimpleName() + (activity.isFinishing() ? " finished" : " is still showing"));
	}
}
