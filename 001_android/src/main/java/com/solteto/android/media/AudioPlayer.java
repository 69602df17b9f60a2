/*
 * addVoiceData may be called from any thread and writes mu-law bytes into a fixed ring buffer. The
 * player thread started by start() waits on the same monitor. It takes at most half the play
 * buffer size at a time, decodes each byte to two PCM bytes and writes them to the AudioTrack.
 * stop() clears the flag, wakes the waiting thread, joins it, then releases the track. start()
 * calls stop() first, so a player can be restarted.
 */
package com.solteto.android.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.solteto.android.util.Util;

/**
 * Plays queued mu-law voice data: a thread of its own decodes it to 16bit little-endian PCM for an
 * AudioTrack.
 * When the queue is full, the oldest bytes give way.
 */
public class AudioPlayer implements Runnable {

	// ========================================
	// * Instance Variables
	// ========================================
	private int sampleRate;
	private int channelConfig;
	private int audioFormat;
	private int playBufferSize;
	/**
	 * Ring buffer: queueHead indexes the oldest byte and queueCount is the number held; both
	 * change only under this object's monitor.
	 */
	private final byte[] queue;
	private int queueHead;
	private int queueCount;
	private AudioTrack audioTrack;
	private Thread thread;
	/**
	 * Volatile so run() and takeVoiceData see the write from stop(); takeVoiceData also checks it
	 * again after each wake-up.
	 */
	private volatile boolean isPlaying;

	// ----------------------------------------
	// Constructor (playBufferSize, queueSize: bytes)
	// ----------------------------------------
	public AudioPlayer(int sampleRate, int channelConfig, int audioFormat, int playBufferSize, int queueSize) {
		this.sampleRate = sampleRate;
		this.channelConfig = channelConfig;
		this.audioFormat = audioFormat;
		this.playBufferSize = playBufferSize;
		this.queue = new byte[queueSize];
	}

	public void start(Context context, Codec.Audio codec) {
		stop();

		int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		// The track gets whichever is larger, the requested size or the platform minimum.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, Math.max(playBufferSize, minBufferSize), AudioTrack.MODE_STREAM);
		audioTrack.play();
		isPlaying = true;
		thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		isPlaying = false;
		synchronized (this) {
			// Wakes a player thread parked in takeVoiceData, so it sees isPlaying false and
			// returns instead of waiting forever.
			notifyAll();
		}
		try {
			thread.join();
		}
		catch (Exception e) {
		}
		thread = null;
		try {
			audioTrack.stop();
			audioTrack.release();
		}
		catch (Exception e) {
		}
		audioTrack = null;
	}

	public synchronized void addVoiceData(byte[] bBuffer, int nOffset, int nLength) {
		for (int i = 0; i < nLength; i++) {
			// Example: with a full 4-byte queue at head 1, adding one byte writes index (1+4)%4 =
			// 1 over the oldest byte, and the head moves to 2.
			queue[(queueHead + queueCount) % queue.length] = bBuffer[nOffset + i];
			if (queueCount < queue.length)
				queueCount++;
			else
				queueHead = (queueHead + 1) % queue.length;
		}
		notifyAll();
	}

	private synchronized int takeVoiceData(byte[] bBuffer) throws InterruptedException {
		while (isPlaying && queueCount == 0) {
			wait();
		}
		// After a stop wake-up with an empty queue this is 0, and run() skips the write.
		int length = Math.min(queueCount, bBuffer.length);
		for (int i = 0; i < length; i++) {
			bBuffer[i] = queue[(queueHead + i) % queue.length];
		}
		queueHead = (queueHead + length) % queue.length;
		queueCount -= length;
		return length;
	}

	@Override
	public void run() {
		// Sized at half the play buffer in mu-law bytes, since each byte decodes to a 2-byte
		// sample that fills pcmBuffer.
		byte[] voiceBuffer = new byte[playBufferSize / 2];
		byte[] pcmBuffer = new byte[voiceBuffer.length * 2];

		try {
			while (isPlaying) {
				int length = takeVoiceData(voiceBuffer);
				for (int i = 0; i < length; i++) {
					// false gives little-endian byte order, matching the 16bit little-endian PCM
					// the class comment states.
					Util.ShortToByte(Codec.ulawToLinear(voiceBuffer[i]), pcmBuffer, i * 2, false);
				}
				if (length > 0)
					audioTrack.write(pcmBuffer, 0, length * 2);
			}
		}
		catch (InterruptedException e) {
		}
	}
}
