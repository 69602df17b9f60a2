package com.solteto.android;

public final class R
{
	public static final class anim
	{
		public static final int fade_in = 2130968576;
		public static final int fade_inout_infinite = 2130968577;
		public static final int fade_out = 2130968578;
		public static final int progressing = 2130968579;
	}

	public static final class drawable
	{
		public static final int background_common_normal = 2130837504;
		public static final int background_common_press = 2130837505;
		public static final int bg_cameraview = 2130837508;
		public static final int btn_common = 2130837509;
		public static final int btn_star = 2130837521;
		public static final int folderview_grip_center = 2130837522;
		public static final int folderview_grip_margin = 2130837523;
		public static final int icon = 2130837532;
		public static final int processing_01 = 2130837541;
		public static final int processing_02 = 2130837542;
		public static final int processing_03 = 2130837543;
		public static final int processing_04 = 2130837544;
		public static final int processing_05 = 2130837545;
		public static final int processing_06 = 2130837546;
		public static final int processing_07 = 2130837547;
		public static final int processing_08 = 2130837548;
		public static final int processing_09 = 2130837549;
		public static final int processing_10 = 2130837550;
		public static final int processing_11 = 2130837551;
		public static final int processing_12 = 2130837552;
		public static final int processing_13 = 2130837553;
		public static final int processing_14 = 2130837554;
		public static final int processing_15 = 2130837555;
		public static final int processing_16 = 2130837556;
		public static final int processing_17 = 2130837557;
		public static final int processing_18 = 2130837558;
		public static final int processing_19 = 2130837559;
		public static final int processing_20 = 2130837560;
		public static final int processing_21 = 2130837561;
		public static final int processing_22 = 2130837562;
		public static final int processing_23 = 2130837563;
		public static final int processing_24 = 2130837564;
		public static final int processing_25 = 2130837565;
		public static final int processing_26 = 2130837566;
		public static final int processing_27 = 2130837567;
		public static final int processing_28 = 2130837568;
		public static final int processing_29 = 2130837569;
		public static final int processing_30 = 2130837570;
		public static final int recording = 2130837571;
		public static final int smartwebcam = 2130837584;
		public static final int wheel_bg = 2130837589;
		public static final int wheel_val = 2130837590;
	}

	public static final class id
	{
		public static final int RootViewContainer = 2131165184;
		public static final int barLoading = 2131165244;
		public static final int btnRegistWebCam = 2131165251;	
		public static final int contentsView = 2131165203;
		public static final int edtID = 2131165185;	
		public static final int edtPassword = 2131165242;
		public static final int imgCamImage = 2131165243;
		public static final int imgProcessing = 2131165232;
		public static final int imgRecording = 2131165227;
		public static final int layoutADMOB = 2131165201;
		public static final int layoutChangeCamera = 2131165229;
		public static final int layoutFocusing = 2131165246;
		public static final int layoutInfos = 2131165245;
		public static final int layoutNight = 2131165192;
		public static final int layoutRecording = 2131165226;
		public static final int layoutRecordingMenu = 2131165224;
		public static final int layoutSpeaker = 2131165250;
		public static final int layoutToggleFlash = 2131165247;
		public static final int layoutZoomIn = 2131165248;
		public static final int layoutZoomOut = 2131165249;
		public static final int touchSensing = 2131165202;
		public static final int txtDateTime = 2131165194;
		public static final int txtName = 2131165252;
		public static final int txtRecordingTime = 2131165228;
		public static final int txtStatus = 2131165223;
		public static final int txtStreamInfo = 2131165193;
	}

	public static final class layout
	{
		public static final int folderview = 2130903043;
		public static final int progressing = 2130903046;
		public static final int wauth_dialog = 2130903049;
		public static final int webcam_auth_dialog = 2130903050;
		public static final int webcam_viewer = 2130903051;
	}

	public static final class string
	{
		public static final int blank = 2131034112;
		public static final int processing = 2131034116;
		public static final int registed_webcam = 2131034117;
		public static final int webcam_auth_id = 2131034114;
		public static final int webcam_auth_password = 2131034115;
		public static final int webcam_permission_is_require = 2131034113;
	}

	public static final class style
	{
		public static final int _0_0 = 2131099656;
		public static final int _0_fill = 2131099653;
		public static final int _0_wrap = 2131099655;
		public static final int fill_0 = 2131099652;
		public static final int fill_fill = 2131099648;
		public static final int fill_wrap = 2131099649;
		public static final int wrap_0 = 2131099654;
		public static final int wrap_fill = 2131099651;
		public static final int wrap_wrap = 2131099650;
	}
}
