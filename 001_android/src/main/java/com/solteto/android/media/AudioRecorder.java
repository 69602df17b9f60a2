package com.solteto.android.media;

import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads the microphone on a thread of its own and hands each buffer to the listener, which
 * gathers the samples to encode at its front; those are encoded and handed back to it.
 */
public class AudioRecorder implements Runnable {

	public interface OnRecordListener {
		// Returns how many samples, at the front of the buffer, are to be encoded.
		int OnRecording(short[] bRecordBuffer, int nOffset, int nLength);
		void OnEncoding(byte[] bMagicCode, byte[] bEncodeBuffer, int nOffset, int nLength);
	}

	// ========================================
	// * Instance Variables
	// ========================================
	private OnRecordListener onRecordListener;
	private int sampleRate;
	private int channelConfig;
	private int audioFormat;
	private int bufferSize;
	private AudioRecord audioRecord;
	private Thread thread;
	private volatile boolean isRecording;

	// ----------------------------------------
	// Constructor (bufferSize: bytes read at a time)
	// ----------------------------------------
	public AudioRecorder(OnRecordListener onRecordListener, int sampleRate, int channelConfig, int audioFormat, int bufferSize) {
		this.onRecordListener = onRecordListener;
		this.sampleRate = sampleRate;
		this.channelConfig = channelConfig;
		this.audioFormat = audioFormat;
		this.bufferSize = bufferSize;
	}

	public void start(Codec.Audio codec) {
		stop();

		int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, Math.max(bufferSize, minBufferSize));
		audioRecord.startRecording();
		isRecording = true;
		thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		isRecording = false;
		try {
			thread.join();
		}
		catch (Exception e) {
		}
		thread = null;
		try {
			audioRecord.stop();
			audioRecord.release();
		}
		catch (Exception e) {
		}
		audioRecord = null;
	}

	@Override
	public void run() {
		short[] recordBuffer = new short[bufferSize / 2];
		byte[] encodeBuffer = new byte[recordBuffer.length];

		while (isRecording) {
			int readLength = audioRecord.read(recordBuffer, 0, recordBuffer.length);
			if (readLength < 0)
				break;

			int encodeLength = onRecordListener.OnRecording(recordBuffer, 0, readLength);
			for (int i = 0; i < encodeLength; i++) {
				encodeBuffer[i] = Codec.linearToULaw(recordBuffer[i]);
			}
			// G.711 has no magic code
			onRecordListener.OnEncoding(null, encodeBuffer, 0, encodeLength);
		}
	}
}
