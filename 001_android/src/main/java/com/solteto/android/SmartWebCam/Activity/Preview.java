package com.solteto.android.SmartWebCam.Activity;

public class Preview {

	// What a detected motion sets off at the webcam.
	public enum MotionDetectAction {
		PUSH_MESSAGE,
		PUSH_MESSAGE_AND_RECORDING
	}
}
