package com.solteto.android.media;

import com.solteto.android.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class AVPlayer {

	public static class Playback {
		public enum TYPE {
			AUDIO,
			VIDEO
		};
	};

	// ----------------------------------------
	// A run of whole frames in a recording file: where it starts and how long it is, in bytes
	// and in time (ms).
	// ----------------------------------------
	public static class BlockProfile {
		private long recordingTime;
		private long playingTime;
		private int offset;
		private int length;

		public BlockProfile(long recordingTime, long playingTime, int offset, int length) {
			this.recordingTime = recordingTime;
			this.playingTime = playingTime;
			this.offset = offset;
			this.length = length;
		}

		public long getRecordingTime() {
			return recordingTime;
		}
		public long getPlayingTime() {
			return playingTime;
		}
		public int getOffset() {
			return offset;
		}
		public int getLength() {
			return length;
		}
	};

	// ----------------------------------------
	// Scans a recording file (frames of an 8-byte time, a 4-byte size and the payload) into one
	// block per second of playing time. A frame not yet wholly written is left out.
	// ----------------------------------------
	public static ArrayList<BlockProfile> makeProfile(File file) throws IOException {
		ArrayList<BlockProfile> profile = new ArrayList<BlockProfile>();
		RandomAccessFile raf = new RandomAccessFile(file, "r");

		try {
			byte[] header = new byte[AVRecorder.FRAME_HEADER_SIZE];
			long fileLength = raf.length();
			long firstTime = 0;
			long blockSecond = -1;
			long blockTime = 0;
			int blockOffset = 0;
			int offset = 0;

			while (offset + AVRecorder.FRAME_HEADER_SIZE <= fileLength) {
				raf.seek(offset);
				raf.readFully(header);
				long frameTime = Util.ByteToLong(header, 0, true);
				int frameEnd = offset + AVRecorder.FRAME_HEADER_SIZE + Util.ByteToInt(header, 8, true);
				if (frameEnd > fileLength)
					break;

				if (offset == 0)
					firstTime = frameTime;
				long second = (frameTime - firstTime) / 1000;
				if (second != blockSecond) {
					if (blockSecond >= 0)
						profile.add(new BlockProfile(blockTime, blockTime - firstTime, blockOffset, offset - blockOffset));
					blockSecond = second;
					blockTime = frameTime;
					blockOffset = offset;
				}
				offset = frameEnd;
			}
			if (blockSecond >= 0)
				profile.add(new BlockProfile(blockTime, blockTime - firstTime, blockOffset, offset - blockOffset));
		}
		finally {
			raf.close();
		}
		return profile;
	}
}
