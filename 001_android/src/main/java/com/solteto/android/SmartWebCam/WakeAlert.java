/*
 * Raises an alert that wakes the device, built from the launching intent's extras. It turns the
 * screen on over the lock screen, may play the default notification sound, and shows a title, a
 * message, a Close button and an optional positive button. Each way out of the dialog calls
 * finish(): Close, cancel, the positive button and the optional timer.
 */
package com.solteto.android.SmartWebCam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

/**
 * Wakes the screen and shows an alert from the extras title, msg, ringtonePlay, autoDismiss and
 * positiveButton. The positive button opens the intent's data, when it has any.
 */
public class WakeAlert extends Activity {

	/**
	 * Milliseconds before an autoDismiss alert finishes the activity on its own.
	 */
	private static final int AUTO_DISMISS_DELAY = 5000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These flags let the alert appear over the keyguard and light the screen, so an alert
		// raised while the phone sleeps is seen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		Intent intent = getIntent();
		// Final so the positive button's listener can read it later; when the intent has no data
		// URI, that button only closes.
		final Uri data = intent.getData();

		if(intent.getBooleanExtra("ringtonePlay", false)) {
			Ringtone ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if(ringtone != null) ringtone.play();
		}

		DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(intent.getStringExtra("title"))
			.setMessage(intent.getStringExtra("msg"))
			.setNegativeButton("Close", close)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});

		String positiveButton = intent.getStringExtra("positiveButton");
		// Without this extra the dialog has no positive button, only Close.
		if(positiveButton != null) {
			builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(data != null) startActivity(new Intent(Intent.ACTION_VIEW, data));
					finish();
				}
			});
		}
		builder.show();

		// The Handler is created on the main thread in onCreate, so finish() runs there once
		// AUTO_DISMISS_DELAY ms have passed.
		if(intent.getBooleanExtra("autoDismiss", false)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, AUTO_DISMISS_DELAY);
		}
	}
}
