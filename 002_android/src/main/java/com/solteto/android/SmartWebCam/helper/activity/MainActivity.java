/*
 * Activity that finishes as soon as it is created, so it shows nothing.
 */
package com.solteto.android.SmartWebCam.helper.activity;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

}
