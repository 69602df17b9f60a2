/*
 * On boot, reads the saved web-camera URI from the "pref" preferences and relaunches Main with a
 * BOOTUP_START_WEBCAM flag only when its bootUpStartWebCam query parameter is "automatically".
 */
package com.solteto.android.SmartWebCam;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.solteto.android.SmartWebCam.Activity.Main;

public class BootUpReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent receivedIntent) 
	{
		SharedPreferences pref = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
				
		String webCameraURI = pref.getString("WEBCAMERA_HISTORY", "webCamera:///");
		Uri catchWebCamera = Uri.parse(webCameraURI);
		String bootUpStartWebCam = catchWebCamera.getQueryParameter("bootUpStartWebCam");
		if(bootUpStartWebCam == null || "".equals(bootUpStartWebCam))
			bootUpStartWebCam = "manually";
		
		if("automatically".equals(bootUpStartWebCam))
		{
			Intent intent = new Intent(context, Main.class);
			// NEW_TASK is needed because a receiver's context has no activity task to start into.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("BOOTUP_START_WEBCAM", true);
			context.startActivity(intent);
		}			
	}	
}
