/*
 * On any broadcast, a background thread waits thirty seconds. It then either tells the running
 * SmartWebCam app to start its remote server or launches that app's main activity with a
 * remote-start extra.
 */
package com.solteto.android.SmartWebCam.helper.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.solteto.android.Util;

public class RemoteStartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The wait runs on its own thread so that onReceive returns at once; an interrupt
				// only cuts the wait short.
				try { Thread.sleep(30000); } catch (Exception e) {}
				
				boolean isRunningForegroundProcess = Util.isForegroundProcess(context, "com.solteto.android.SmartWebCam", 10);
				if (isRunningForegroundProcess) {
					context.sendBroadcast(new Intent("android.intent.action.REMOTE_SERVER_START"));
				} else {
					Intent cIntent = new Intent(Intent.ACTION_MAIN);
					cIntent.setComponent(new ComponentName("com.solteto.android.SmartWebCam", "com.solteto.android.SmartWebCam.Activity.Main"));
					// NEW_TASK is required because a receiver's context is not an activity.
					cIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					cIntent.putExtra("EXTERNAL_REMOTE_START_FLAG", true);
					context.startActivity(cIntent);
				}
			}
			
		}).start();
	}

}
