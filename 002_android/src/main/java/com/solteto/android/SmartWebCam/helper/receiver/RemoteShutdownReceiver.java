/*
 * On any broadcast, sends the user to the home screen, then kills the SmartWebCam process after
 * five seconds.
 */
package com.solteto.android.SmartWebCam.helper.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solteto.android.Util;

public class RemoteShutdownReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Util.KillProcess(context, "com.solteto.android.SmartWebCam", 5000);
	}

}
