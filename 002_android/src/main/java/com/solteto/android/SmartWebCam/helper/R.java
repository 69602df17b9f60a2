package com.solteto.android.SmartWebCam.helper;

public final class R {
	public static final class attr {
	}
	public static final class string {
		public static final int app_name=0x7f020000;
		public static final int helper_service_is_started=0x7f020001;
	}
	public static final class style {
		public static final int MainTheme=0x7f030000;
	}
}
