/*
 * Records one 1.5-second MJPEG recording before each test, using the server, the frame feeder and
 * the steady microphone that RunningWebCam and Phone provide. Each test then reads that recording
 * back in one of the ways the app does: the raw video.mjpeg and audio.g711 in the recording's
 * folder, RecordingItem, MediaFileStream, the /SERVICE replies RECORDING_FILES and
 * RECORDING_ITEM_PROFILE, and MediaHttpStream fetching video blocks over HTTP. Video blocks are
 * described by recording time, playing time, offset and length, and the checks rely on there being
 * two of them.
 */
package com.solteto.android.SmartWebCam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import com.solteto.android.media.AVPlayer;
import com.solteto.android.media.AVRecorder;
import com.solteto.android.media.stream.MediaFileStream;
import com.solteto.android.media.stream.MediaHttpStream;
import com.solteto.android.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * MJPEG recording through AVRecorder, and what reads a recording: RecordingItem,
 * MediaFileStream, the recording services and MediaHttpStream.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends RunningWebCam {

	/**
	 * The leading fourteen digits become the recording date, and the "_webcam_viewer_" part makes
	 * the type WEBCAM_VIEWER.
	 */
	private static final String NAME = "20261217094500_webcam_viewer_1";

	private File recording;
	/**
	 * The "what" code the recorder's info listener reported when the recording ended.
	 */
	private int endedWith;

	@Before
	public void record() throws Exception {
		recording = new File(Phone.recordings(app), NAME);
		final CountDownLatch ended = new CountDownLatch(1);
		// Uses the MJPEG format, a 1500 ms limit and the folder path, with a listener that counts
		// the latch down when recording ends. Waiting up to ten seconds means every test starts
		// with a finished recording.
		assertTrue(webCamera.startRecording("MJPEG", 0, 1500, recording.getPath(), new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				endedWith = what;
				ended.countDown();
			}
		}, null));
		assertTrue(ended.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void mjpegRecordingOfFramesAndAudioEndsAtItsTimeLimit() throws Exception {
		assertEquals(MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, endedWith);
		assertFalse(AVRecorder.isRecording());
		assertEquals(recording.getPath(), AVRecorder.getRecordingPath());

		ArrayList<AVPlayer.BlockProfile> video = AVPlayer.makeProfile(new File(recording, "video.mjpeg"));
		// A 1.5 s recording gives two blocks: one at playing time 0 and one at 1000 ms or later.
		assertEquals("one block per second of a 1.5 s recording", 2, video.size());
		assertEquals(0, video.get(0).getPlayingTime());
		assertTrue(video.get(1).getPlayingTime() >= 1000);
		// Blocks lie end to end: the second starts where the first ends and ends at the file's
		// length.
		assertEquals(video.get(0).getLength(), video.get(1).getOffset());
		assertEquals(new File(recording, "video.mjpeg").length(), video.get(1).getOffset() + video.get(1).getLength());
		byte[] audio = Files.readAllBytes(new File(recording, "audio.g711").toPath());
		// The audio is whole frames of a 12-byte header plus a payload, whose size is the int at
		// header offset 8. The last payload byte of the first frame is compared with a fixed
		// value.
		int frameSize = Util.ByteToInt(audio, 8, true);
		assertEquals("whole audio frames", 0, audio.length % (12 + frameSize));
		assertEquals((byte) 0xce, audio[12 + frameSize - 1]);
	}

	@Test
	public void recordingItemDescribesLocalMjpegAndMp4RecordingsAndARemoteOne() throws Exception {
		RecordingItem local = new RecordingItem(recording.getPath(), NAME);
		// Size is the two files together, and 1.5 s of recording is reported as whole seconds: 1
		// and "00:00:01".
		assertEquals("2026-12-17 09:45:00", local.getRecordingDate());
		assertEquals(new File(recording, "video.mjpeg").length() + new File(recording, "audio.g711").length(), local.getRecordingSize());
		assertEquals(1, local.getRecordingTime());
		assertEquals("00:00:01", local.getRecordingTimeString());
		assertEquals(AVRecorder.FORMAT.MJPEG, local.getFormat());
		assertEquals(RecordingItem.TYPE.WEBCAM_VIEWER, local.getType());
		// The thumbnail is scaled down from the 640-pixel frames to a width between 120 and 160.
		assertTrue("sampled down from 640", local.getThumbnail().getWidth() >= 120 && local.getThumbnail().getWidth() <= 160);
		assertTrue(local.isLocalItem());

		File detect = new File(recording.getParentFile(), "20261217094500_webcam_1_detect");
		// Renaming the folder to end in "_detect" turns the type into MOTION_DETECT, in
		// RecordingItem and in the RECORDING_FILES listing.
		assertTrue(recording.renameTo(detect));
		assertEquals(RecordingItem.TYPE.MOTION_DETECT, new RecordingItem(detect.getPath(), detect.getName()).getType());
		assertTrue(service("<?xml version='1.0'?><service name='RECORDING_FILES'/>").contains("<type>MOTION_DETECT</type>"));

		// For an mp4 file the date and type come from the name, the size from the file and the
		// time from the metadata: 3725000 ms is 3725 s, that is 1 h 2 min 5 s, or "01:02:05".
		File mp4 = new File(recording.getParentFile(), "20261217100000_000000_detect.mp4");
		Files.write(mp4.toPath(), new byte[1234]);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(mp4.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
		RecordingItem motion = new RecordingItem(mp4.getPath(), mp4.getName());
		assertEquals("2026-12-17 10:00:00", motion.getRecordingDate());
		assertEquals(1234, motion.getRecordingSize());
		assertEquals("01:02:05", motion.getRecordingTimeString());
		assertEquals(AVRecorder.FORMAT.MP4, motion.getFormat());
		assertEquals(RecordingItem.TYPE.MOTION_DETECT, motion.getType());

		// Built from remote strings: the thumbnail URI and media path are URL-decoded, the time is
		// parsed to 3725, the status is FINISHED and the item is not local.
		RecordingItem remote = new RecordingItem("thumbnailPath%3D%2Fa.mp4", "2026-12-17 09:45:00", "1234", "3725", "01:02:05",
				"MOTION_DETECT", "MP4", "%2Fsdcard%2FA.mp4");
		assertEquals("thumbnailPath=/a.mp4", remote.getThumbnailURI());
		assertEquals(3725, remote.getRecordingTime());
		assertEquals(RecordingItem.STATUS.FINISHED, remote.getStatus());
		assertFalse(remote.isLocalItem());
		// Equality follows the media path alone, regardless of letter case. Every other field
		// differs here, and the decoded path differs from /sdcard/a.mp4 only in case. The local
		// item has another path.
		assertEquals(remote, new RecordingItem("", "", "0", "0", "", "WEBCAM_VIEWER", "MJPEG", "/sdcard/a.mp4"));
		assertFalse(remote.equals(local));
	}

	@Test
	public void mediaFileStreamReadsWholeRequestsSeeksAndEnds() throws Exception {
		File video = new File(recording, "video.mjpeg");
		MediaFileStream stream = new MediaFileStream(video);
		assertEquals(video.length(), stream.length());

		byte[] header = new byte[12];
		assertEquals(12, stream.read(header, 0, 12));
		assertEquals(Util.ByteToInt(header, 8, true), stream.available() > 0 ? Util.ByteToInt(header, 8, true) : -1);
		// seek returns the new position. A target past the end leaves the pointer where it was, so
		// the next 12-byte read gets only the 10 bytes left and the read after it returns -1.
		assertEquals(video.length() - 10, stream.seek(video.length() - 10));
		assertEquals("past the end: the pointer stays", video.length() - 10, stream.seek(video.length() + 1));
		assertEquals("fewer bytes left than asked: those", 10, stream.read(header, 0, 12));
		assertEquals(-1, stream.read(header, 0, 1));
		stream.close();
	}

	@Test
	public void remoteRecordingIsListedProfiledAndFetchedBlockByBlock() throws Exception {
		String files = service("<?xml version='1.0'?><service name='RECORDING_FILES'/>");
		assertTrue(files.contains("<recordingItem name='" + NAME + "' status='FINISHED'>"));
		assertTrue(files.contains("<format>MJPEG</format>"));
		// The uri is the URL-encoded form of mediaID= plus the folder name.
		assertTrue(files.contains("<uri>mediaID%3D" + NAME + "</uri>"));

		MediaHttpStream stream = remoteVideo();
		Downloads downloads = new Downloads();
		// The download runs in the background, calling onDownload once per block and onFinish at
		// the end; the semaphore waits up to 20 seconds for that end.
		stream.startDownload(downloads);
		assertTrue(downloads.finished.tryAcquire(20, TimeUnit.SECONDS));
		assertEquals(2, downloads.blocks);

		byte[] video = Files.readAllBytes(new File(recording, "video.mjpeg").toPath());
		assertEquals(video.length, stream.length());
		byte[] read = new byte[video.length];
		// After the download the stream holds exactly the file's bytes, and a further read returns
		// -1.
		assertEquals(video.length, stream.read(read, 0, read.length));
		assertArrayEquals(video, read);
		assertEquals(-1, stream.read(read, 0, 1));
		stream.close();
	}

	// Counts the blocks written and the downloads ended; starts the download again at its first block when told to.
	private static class Downloads implements MediaHttpStream.OnDownloadListener {
		final Semaphore finished = new Semaphore(0);
		/**
		 * Volatile because the listener is called from the download's thread while the test thread
		 * reads the count.
		 */
		volatile int blocks;
		volatile MediaHttpStream restarting;
		public void onStart() {}
		public void onDownload(byte[] buffer, int offset, int length) {
			blocks++;
			// The stream to restart is taken and cleared on the first block, so the second
			// startDownload is made only once, while the first download is still running.
			MediaHttpStream stream = restarting;
			restarting = null;
			if (stream != null) stream.startDownload(this);
		}
		public void onFinish() { finished.release(); }
	}

	@Test
	public void downloadStartedAgainWhileTheFirstEndsResumesAtTheBlockNotWritten() throws Exception {
		MediaHttpStream stream = remoteVideo();
		Downloads downloads = new Downloads();
		downloads.restarting = stream;
		stream.startDownload(downloads);
		// Two finishes are awaited, one per startDownload, yet only two blocks are written in all,
		// so the second download fetches only the block the first had not written.
		assertTrue("the first ends, the second fetches the rest", downloads.finished.tryAcquire(2, 20, TimeUnit.SECONDS));
		assertEquals(2, downloads.blocks);
		byte[] video = Files.readAllBytes(new File(recording, "video.mjpeg").toPath());
		byte[] read = new byte[video.length + 100];
		// Asking for 100 bytes more than exist returns exactly the file's length.
		assertEquals("all that is left, though less than asked", video.length, stream.read(read, 0, read.length));
		assertArrayEquals(video, Arrays.copyOf(read, video.length));
		stream.close();
	}

	private MediaHttpStream remoteVideo() throws Exception {
		// Fills the profile request template for the VIDEO of NAME, then turns each block element
		// group in the reply into a BlockProfile of recording time, playing time, offset and
		// length.
		String profile = service(RecordingItem.RECORDING_ITEM_PROFILE_REQUEST_XML
				.replace("__SERVICE_NAME__", "RECORDING_ITEM_PROFILE").replace("__MEDIA_ID__", NAME).replace("__AVTYPE__", "VIDEO"));
		ArrayList<AVPlayer.BlockProfile> blocks = new ArrayList<AVPlayer.BlockProfile>();
		Matcher block = Pattern.compile("<recordingTime>(\\d+)</recordingTime>\\s*<playingTime>(\\d+)</playingTime>\\s*"
				+ "<blockOffset>(\\d+)</blockOffset>\\s*<blockLength>(\\d+)</blockLength>").matcher(profile);
		while (block.find()) {
			blocks.add(new AVPlayer.BlockProfile(Long.parseLong(block.group(1)), Long.parseLong(block.group(2)),
					Integer.parseInt(block.group(3)), Integer.parseInt(block.group(4))));
		}
		assertEquals(2, blocks.size());

		// Downloaded blocks are written to download/video.mjpeg under the cache directory.
		File download = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download/video.mjpeg");
		// Posts to /SERVICE with basic credentials and a 5000 timeout; for each block, the
		// listener fills the RECORDING_ITEM_DATA template with the block's offset and length.
		return new MediaHttpStream(null, download.getPath(), "http://127.0.0.1:" + port + "/SERVICE",
				Util.getDefaultHttpClient("user", "pass", 5000), NAME, com.solteto.android.media.AVPlayer.Playback.TYPE.VIDEO, blocks,
				new MediaHttpStream.OnMakePostDataListener() {
					@Override
					public String onMakePostData(String contentID, String typeString, int offset, int length) {
						return RecordingItem.RECORDING_ITEM_DATA_REQUEST_XML.replace("__SERVICE_NAME__", "RECORDING_ITEM_DATA")
								.replace("__MEDIA_ID__", contentID).replace("__AVTYPE__", typeString)
								.replace("__OFFSET__", Integer.toString(offset)).replace("__LENGTH__", Integer.toString(length));
					}
				});
	}

	private String service(String xml) throws Exception {
		// Posts the XML with AUTH, reads the head and then the body using that head, and closes
		// the connection before returning the text.
		Wire wire = new Wire(port).post("/SERVICE", AUTH, xml);
		Map<String, String> head = wire.head();
		String reply = new String(wire.body(head));
		wire.close();
		return reply;
	}
}
