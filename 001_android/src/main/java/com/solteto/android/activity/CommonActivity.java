/*
 * Adds nothing to Activity; WebCamViewer.httpSilentRequest takes it as a parameter type.
 */
package com.solteto.android.activity;

import android.app.Activity;

public class CommonActivity extends Activity {
}
