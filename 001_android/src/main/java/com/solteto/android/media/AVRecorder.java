/*
 * Both start methods call stop() first, so starting a recording ends any earlier one. begin() then
 * stores the limits and listeners and sets isRecording, but only once the setup has not thrown. In
 * MJPEG mode recoding() checks the time and size limits before each write. When a limit is passed,
 * it ends the recording and reports it through the info listener with the MediaRecorder limit
 * codes, so callers handle both formats through the same listeners. stop() releases whatever is
 * held and can be called in any state.
 */
package com.solteto.android.media;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Surface;

import com.solteto.android.util.Util;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Records the webcam, one recording at a time: MP4 through MediaRecorder, or MJPEG as a folder
 * holding video.mjpeg and audio.g711. Each MJPEG file is a run of frames: an 8-byte big-endian
 * time in ms, a 4-byte big-endian size, then the payload.
 * The camera and the audio threads record at once, so every method is synchronized.
 */
public class AVRecorder {

	// ========================================
	// * Constants
	// ========================================
	public static enum FORMAT {
		MP4,
		MJPEG
	};
	public static enum MEDIA_TYPE {
		AUDIO,
		VIDEO
	};
	/**
	 * Bytes before each payload: 8 for the time plus 4 for the size. AVPlayer.makeProfile reads
	 * frames with this same layout.
	 */
	static final int FRAME_HEADER_SIZE = 12;

	// ========================================
	// * Static Variables
	// ========================================
	private static boolean isRecording;
	private static FORMAT format;
	private static String recordingPath;
	private static long startTime;
	/**
	 * Milliseconds; it is compared with elapsed wall-clock time in recoding() and given to
	 * MediaRecorder as the MP4 max duration.
	 */
	private static int recordingTime;
	/**
	 * Bytes; 0 or less means no size limit.
	 */
	private static int maxFileSize;
	/**
	 * Bytes written so far to both MJPEG files together, headers included; the size limit applies
	 * to this sum, not to each file.
	 */
	private static long recordedSize;
	private static Camera camera;
	private static MediaRecorder mediaRecorder;
	private static FileOutputStream videoStream;
	private static FileOutputStream audioStream;
	private static MediaRecorder.OnInfoListener infoListener;
	private static MediaRecorder.OnErrorListener errorListener;

	// ----------------------------------------
	// MP4 recording
	// ----------------------------------------
	public static synchronized boolean start(Camera camera, Surface surface, int videoBitRate, int recordingTime, int maxFileSize, String savePath, MediaRecorder.OnInfoListener infoListener, MediaRecorder.OnErrorListener errorListener) {
		// Ends any earlier recording and relocks its camera before this one takes it.
		stop();

		try {
			// MediaRecorder.setCamera needs an unlocked camera; stop() locks it again.
			camera.unlock();
			AVRecorder.camera = camera;

			mediaRecorder = new MediaRecorder();
			mediaRecorder.setCamera(camera);
			// MediaRecorder needs this order: source, then output format, then encoder and limits,
			// then prepare() and start(). Calls out of order throw IllegalStateException, which
			// the catch turns into a failed start.
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mediaRecorder.setVideoEncodingBitRate(videoBitRate);
			mediaRecorder.setMaxDuration(recordingTime);
			if (maxFileSize > 0)
				mediaRecorder.setMaxFileSize(maxFileSize);
			mediaRecorder.setOutputFile(savePath);
			mediaRecorder.setPreviewDisplay(surface);
			mediaRecorder.setOnInfoListener(infoListener);
			mediaRecorder.setOnErrorListener(errorListener);
			mediaRecorder.prepare();
			mediaRecorder.start();

			// State is stored only after start() succeeds, so a throw during setup leaves
			// isRecording false.
			begin(FORMAT.MP4, savePath, recordingTime, maxFileSize, infoListener, errorListener);
		}
		catch (Exception e) {
			e.printStackTrace();
			// Releases the half-built recorder and relocks the camera, so the method returns
			// false.
			stop();
		}
		return isRecording;
	}

	// ----------------------------------------
	// MJPEG recording: frames come through recoding()
	// ----------------------------------------
	public static synchronized boolean start(int recordingTime, int maxFileSize, String savePath, MediaRecorder.OnInfoListener infoListener, MediaRecorder.OnErrorListener errorListener) {
		stop();

		try {
			// The mkdirs() result is not checked; if the folder is missing, the FileOutputStream
			// below throws and the start fails.
			new File(savePath).mkdirs();
			videoStream = new FileOutputStream(savePath + "/video.mjpeg");
			audioStream = new FileOutputStream(savePath + "/audio.g711");

			begin(FORMAT.MJPEG, savePath, recordingTime, maxFileSize, infoListener, errorListener);
		}
		catch (Exception e) {
			e.printStackTrace();
			stop();
		}
		return isRecording;
	}

	private static void begin(FORMAT format, String savePath, int recordingTime, int maxFileSize, MediaRecorder.OnInfoListener infoListener, MediaRecorder.OnErrorListener errorListener) {
		AVRecorder.format = format;
		AVRecorder.recordingPath = savePath;
		AVRecorder.recordingTime = recordingTime;
		AVRecorder.maxFileSize = maxFileSize;
		AVRecorder.infoListener = infoListener;
		AVRecorder.errorListener = errorListener;
		AVRecorder.startTime = System.currentTimeMillis();
		AVRecorder.recordedSize = 0;
		AVRecorder.isRecording = true;
	}

	// ----------------------------------------
	// Appends one frame while MJPEG records; past the time or size limit the recording ends
	// and the info listener is told why.
	// ----------------------------------------
	public static synchronized void recoding(MEDIA_TYPE mediaType, byte[] bBuffer, int nOffset, int nLength) {
		// Frames that arrive while MP4 records, or while nothing records, are dropped without
		// notice.
		if (isRecording == false || format != FORMAT.MJPEG)
			return;

		long currentTime = System.currentTimeMillis();
		// Example: with recordingTime 60000, a frame arriving 60001 ms after begin() ends the
		// recording, and that frame is not written.
		if (currentTime - startTime > recordingTime) {
			finish(MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED);
			return;
		}
		// Example: with maxFileSize 1000 and recordedSize 900, a 100-byte payload needs 112 bytes;
		// 1012 > 1000, so the recording ends before the write.
		if (maxFileSize > 0 && recordedSize + FRAME_HEADER_SIZE + nLength > maxFileSize) {
			finish(MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED);
			return;
		}

		try {
			// Layout: the time at 0, the size at 8 and the payload from 12. The true argument
			// gives the big-endian order the class comment states.
			byte[] frame = new byte[FRAME_HEADER_SIZE + nLength];
			Util.LongToByte(currentTime, frame, 0, true);
			Util.IntToByte(nLength, frame, 8, true);
			System.arraycopy(bBuffer, nOffset, frame, FRAME_HEADER_SIZE, nLength);
			((mediaType == MEDIA_TYPE.VIDEO) ? videoStream : audioStream).write(frame);
			recordedSize += frame.length;
		}
		catch (Exception e) {
			e.printStackTrace();
			// The listener is read before stop() because stop() clears it. It is called with a
			// null MediaRecorder since MJPEG mode has none.
			MediaRecorder.OnErrorListener listener = errorListener;
			stop();
			if (listener != null)
				listener.onError(null, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		}
	}

	private static void finish(int what) {
		// The listener is read first for the same reason, so it is told only after the files are
		// closed and the state cleared.
		MediaRecorder.OnInfoListener listener = infoListener;
		stop();
		if (listener != null)
			listener.onInfo(null, what, 0);
	}

	/**
	 * Each step has its own try, so a null or already released member does not skip the steps
	 * after it.
	 */
	public static synchronized void stop() {
		try {
			mediaRecorder.stop();
		}
		catch (Exception e) {
		}
		try {
			mediaRecorder.release();
		}
		catch (Exception e) {
		}
		mediaRecorder = null;
		try {
			// The camera is relocked only after the MediaRecorder has released it.
			camera.lock();
		}
		catch (Exception e) {
		}
		camera = null;
		try {
			videoStream.close();
		}
		catch (Exception e) {
		}
		videoStream = null;
		try {
			audioStream.close();
		}
		catch (Exception e) {
		}
		audioStream = null;
		infoListener = null;
		errorListener = null;
		// format and recordingPath are not cleared, so getFormat() and getRecordingPath() still
		// describe the last recording after it ends.
		isRecording = false;
	}

	// ========================================
	// * Get Methods
	// ========================================
	public static synchronized boolean isRecording() {
		return isRecording;
	}
	public static synchronized FORMAT getFormat() {
		return format;
	}
	public static synchronized String getRecordingPath() {
		return recordingPath;
	}
}
