/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver, which no package registry serves:
 * the manifest's receiver for GCM's RECEIVE and REGISTRATION intents. It hands each one on to the
 * app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
