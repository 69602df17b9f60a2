package com.solteto.android.widget;

import com.solteto.android.util.Util;

public class PinchImageView_v1 {

	/**
	 * How a picture is to be turned, read from the "webcamflag=DDD~H~V" text that the webcam
	 * writes into its EXIF header: DDD degrees, then 1 or 0 for a horizontal and a vertical mirror.
	 */
	public static class Orientation {

		private static final String FLAG_NAME = "webcamflag=";
		private static final int FLAG_LENGTH = 18;
		private static final int HEADER_SEARCH_LENGTH = 1024;

		private float rotateDegrees;
		private boolean horizontal;
		private boolean vertical;

		private Orientation(float rotateDegrees, boolean horizontal, boolean vertical) {
			this.rotateDegrees = rotateDegrees;
			this.horizontal = horizontal;
			this.vertical = vertical;
		}

		public float getRotateDegrees() {
			return rotateDegrees;
		}

		public boolean getHorizontal() {
			return horizontal;
		}

		public boolean getVertical() {
			return vertical;
		}

		// null when the JPEG carries no flag.
		public static Orientation parseExifOrientation(byte[] jpeg) {
			int index = Util.IndexOf(jpeg, FLAG_NAME, 0, Math.min(jpeg.length, HEADER_SEARCH_LENGTH));
			if(index < 0 || index + FLAG_LENGTH > jpeg.length) return null;

			String[] values = new String(jpeg, index + FLAG_NAME.length(), FLAG_LENGTH - FLAG_NAME.length()).split("[~|]");
			try {
				return new Orientation(Integer.parseInt(values[0]), "1".equals(values[1]), "1".equals(values[2]));
			} catch(Exception e) {
				return null;
			}
		}
	}
}
