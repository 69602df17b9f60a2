package com.solteto.android.media;

public class ImageStreamer {

	// ----------------------------------------
	// Counts the frames of the current second; the user check time is the caller's own time mark.
	// ----------------------------------------
	public static class FrameSpeed {
		private long userCheckTime;
		private long secondStartTime;
		private int frameCount;

		public long getUserCheckTime() {
			return userCheckTime;
		}
		public void setUserCheckTime(long userCheckTime) {
			this.userCheckTime = userCheckTime;
		}
		public void checkTime(long time) {
			if (time - secondStartTime >= 1000) {
				frameCount = 0;
				secondStartTime = time;
			}
			frameCount++;
		}
	}
}
