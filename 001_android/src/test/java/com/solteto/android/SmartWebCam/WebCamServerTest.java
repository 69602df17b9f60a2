/*
 * Drives a running webcam server over loopback sockets. Wire sends raw HTTP requests and reads the
 * status lines, headers, bodies and multipart parts that come back. The tests check video, still
 * images, audio, the speaker, the page, files, thumbnails, login, the XML service, recording and
 * the UDP announce. The port, the frame feeder thread, the camera object and the app are inherited
 * fields shared by every test. A restart replaces the server, so a test that keeps talking to it
 * afterwards must read the port and feeder again. The feeder is stopped and joined before any
 * restart or recording, so no frame is delivered while the server changes.
 */
package com.solteto.android.SmartWebCam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.solteto.android.media.AVRecorder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The webcam server in server mode, started by Main from the saved start URI.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCamServerTest extends RunningWebCam {

	@Test
	public void videoPartsAreJpegsCarryingTheExifOrientationHeader() throws Exception {
		Wire wire = new Wire(port).get("/VIDEO", AUTH);
		Map<String, String> head = wire.head();
		assertEquals("HTTP/1.1 200 OK", head.get(""));
		assertEquals("multipart/x-mixed-replace; boundary=videoBoundary", head.get("Content-Type"));

		Map<String, String> partHead = new HashMap<String, String>();
		// part skips to the next "--videoBoundary" line, fills partHead with that part's headers
		// and then reads exactly Content-Length bytes.
		byte[] jpeg = wire.part("videoBoundary", partHead);
		assertEquals("image/jpeg", partHead.get("Content-Type"));
		// ISO-8859-1 maps each byte to one char, so this checks the raw bytes FF D8 (JPEG start of
		// image) followed at once by FF E1, an APP1 segment.
		assertTrue(new String(jpeg, "ISO-8859-1").startsWith("\u00ff\u00d8\u00ff\u00e1"));
		// Only the first 400 bytes are searched, so the flag must sit in the header segments
		// rather than anywhere in the image data.
		assertTrue(new String(jpeg, 0, 400, "ISO-8859-1").contains("webcamflag=090~0~0"));
		BufferedImage picture = ImageIO.read(new ByteArrayInputStream(jpeg));
		// 640 wide means the frame itself is not turned; the turn is carried only by the flag.
		assertEquals(640, picture.getWidth());
		wire.close();
	}

	@Test
	public void videoTurnedByMatrixIsRotatedWithoutExifHeader() throws Exception {
		// Swaps the orientation option in the saved start URI; commit writes synchronously, so the
		// restart below reads the new value.
		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
				.putString("WEBCAMERA_HISTORY", START_URI.replace("USE_EXIFHEADER", "USE_MATRIX")).commit();
		restartWithoutFrames();
		// The restart starts a new server, so the port and feeder fields are refreshed before use.
		port = Phone.port(webCamera);
		feeder = Phone.feeder(webCamera);

		Wire wire = new Wire(port).get("/VIDEO", AUTH);
		wire.head();
		byte[] jpeg = wire.part("videoBoundary", new HashMap<String, String>());
		assertFalse(new String(jpeg, "ISO-8859-1").contains("webcamflag"));
		BufferedImage picture = ImageIO.read(new ByteArrayInputStream(jpeg));
		// 480 by 640 is the 640 by 480 frame turned a quarter, so here the pixels themselves are
		// rotated.
		assertEquals(480, picture.getWidth());
		assertEquals(640, picture.getHeight());
		wire.close();
	}

	@Test
	public void restartClosesEveryViewer() throws Exception {
		Wire[] viewers = new Wire[3];
		for (int i = 0; i < viewers.length; i++) {
			viewers[i] = new Wire(port).get("/VIDEO", AUTH);
			viewers[i].head();
			// Reading one whole part proves each viewer is streaming before the restart.
			viewers[i].part("videoBoundary", new HashMap<String, String>());
		}
		restartWithoutFrames();
		for (Wire viewer : viewers) {
			try {
				// readAll returns only at end of stream, so a viewer still open blocks until the
				// 10 s socket timeout. SocketTimeoutException is an IOException, so it must be
				// caught before the broader reset clause.
				Wire.readAll(viewer.in);
			} catch (java.net.SocketTimeoutException e) {
				throw new AssertionError("a viewer was left connected");
			} catch (java.io.IOException reset) {
				// closed with a reset
			}
		}
	}

	@Test
	public void imageIsTheLatestFrameAsOneJpegOnAKeptConnection() throws Exception {
		Thread.sleep(500);
		Wire wire = new Wire(port).get("/IMAGE", AUTH);
		// Each pass reads one reply and then sends the next GET on the same socket, which proves
		// the connection is kept. The request sent on the last pass is left unread when the socket
		// closes.
		for (int i = 0; i < 2; i++) {
			Map<String, String> head = wire.head();
			assertEquals("image/jpeg", head.get("Content-Type"));
			assertEquals(640, ImageIO.read(new ByteArrayInputStream(wire.body(head))).getWidth());
			wire.get("/IMAGE", AUTH);
		}
		wire.close();
	}

	@Test
	public void audioIsMuLawPartsAndPcmIsAWaveStream() throws Exception {
		Wire audio = new Wire(port).get("/AUDIO", AUTH);
		assertEquals("multipart/x-mixed-replace; boundary=audioBoundary", audio.head().get("Content-Type"));
		Map<String, String> partHead = new HashMap<String, String>();
		byte[] g711 = audio.part("audioBoundary", partHead);
		assertEquals("audio/g711", partHead.get("Content-Type"));
		assertTrue(g711.length > 0);
		for (byte b : g711) assertEquals("mu-law of the microphone's level 1000", (byte) 0xce, b);
		audio.close();

		Wire pcm = new Wire(port).get("/PCM", AUTH);
		assertEquals("audio/x-wav", pcm.head().get("Content-Type"));
		// A WAV stream opens with a 44-byte header beginning "RIFF"; the samples follow.
		assertEquals("RIFF", new String(pcm.bytes(44), 0, 4));
		byte[] samples = pcm.bytes(200);
		for (int i = 0; i < samples.length; i += 2) {
			// The samples are little-endian 16-bit: 1000 is 0x03E8, sent as E8 03, so 232 plus 3
			// shifted left 8 (768) gives 1000. 200 bytes are 100 samples.
			assertEquals(1000, (samples[i] & 0xff) | (samples[i + 1] << 8));
		}
		pcm.close();
	}

	@Test
	public void speakerBytesArePlayedOnThePhone() throws Exception {
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		// The listener runs on the playback thread, so both the writes and the later read lock
		// played.
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, android.media.AudioFormat format) {
				synchronized (played) {
					played.write(audioData, 0, audioData.length);
				}
			}
		});
		Wire wire = new Wire(port).get("/SPEAKER", AUTH);
		assertEquals("HTTP/1.1 200 OK", wire.head().get(""));
		byte[] voice = new byte[400];
		java.util.Arrays.fill(voice, (byte) 0xce);
		// Raw mu-law bytes go out on the socket after the response head, with no framing.
		wire.socket.getOutputStream().write(voice);

		// Polls at most 50 times at 50 ms (2.5 s) until 800 bytes are played. Each mu-law byte
		// becomes one 2-byte PCM sample, so 400 bytes become 800.
		for (int i = 0; i < 50 && played.size() < 800; i++) Thread.sleep(50);
		byte[] pcm;
		synchronized (played) {
			pcm = played.toByteArray();
		}
		assertEquals(800, pcm.length);
		for (int i = 0; i < pcm.length; i += 2) {
			// mu-law keeps only a step of the range, so the level encoded as 1000 comes back as
			// 988.
			assertEquals("mu-law 0xce decoded", 988, (pcm[i] & 0xff) | (pcm[i + 1] << 8));
		}
		wire.close();
	}

	@Test
	public void browserPageShowsTheStreamAndOtherPathsServeAssets() throws Exception {
		Wire wire = new Wire(port).get("/BROWSER", AUTH);
		Map<String, String> head = wire.head();
		assertEquals("text/html", head.get("Content-Type"));
		// The page is built with the server's own address and port pointing at /VIDEO.
		assertTrue(new String(wire.body(head)).contains("http://127.0.0.1:" + port + "/VIDEO"));

		wire = new Wire(port).get("/mimetype.xml", AUTH);
		head = wire.head();
		assertTrue(new String(wire.body(head)).contains("<mime-mapping><extension>mp4</extension>"));
	}

	@Test
	public void recordingFilesDownloadWholeOrByRangeAndNothingOutsideTheFolder() throws Exception {
		File folder = Phone.recordings(app);
		byte[] data = new byte[100];
		// Byte i holds value i, so any slice shows where it came from.
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		File recording = new File(folder, "20261217094500_webcam_viewer.mp4");
		FileOutputStream out = new FileOutputStream(recording);
		out.write(data);
		out.close();

		Wire wire = new Wire(port).get("/?filepath=" + recording.getPath(), AUTH);
		Map<String, String> head = wire.head();
		assertEquals("video/mp4", head.get("Content-Type"));
		assertArrayEquals(data, wire.body(head));

		// A second request on the same connection adds a Range header after AUTH. bytes=10-19 is
		// inclusive, so 10 bytes come back, matching copyOfRange(data, 10, 20), whose end is
		// exclusive. The total after the slash is the file's 100 bytes.
		wire.get("/?filepath=" + recording.getPath(), AUTH + "Range: bytes=10-19\r\n");
		head = wire.head();
		assertEquals("HTTP/1.1 206 Partial Content", head.get(""));
		assertEquals("bytes 10-19/100", head.get("Content-Range"));
		assertArrayEquals(java.util.Arrays.copyOfRange(data, 10, 20), wire.body(head));
		wire.close();

		// A file that exists just above the recordings folder must be refused with 404, whether
		// reached directly or through "/..".
		File outside = new File(folder.getParentFile(), "secret.mp4");
		new FileOutputStream(outside).close();
		for (String path : new String[] {outside.getPath(), folder.getPath() + "/../secret.mp4"}) {
			assertEquals("HTTP/1.1 404 Not Found", new Wire(port).get("/?filepath=" + path, AUTH).head().get(""));
		}
	}

	@Test
	public void mp4ThumbnailIsServedOnlyForRecordings() throws Exception {
		File folder = Phone.recordings(app);
		File mp4 = new File(folder, "20261217094500_webcam_viewer.mp4");
		new FileOutputStream(mp4).close();
		// what the phone's decoder finds in the MP4: a 64x48 video of 3 s, its middle frame
		DataSource source = DataSource.toDataSource(mp4.getAbsolutePath());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
		// Frame times are in microseconds, so 1500000 is 1.5 s, half of the 3000 ms duration.
		ShadowMediaMetadataRetriever.addFrame(source, 1500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

		Wire wire = new Wire(port).get("/?thumbnailPath=" + mp4.getPath(), AUTH);
		Map<String, String> head = wire.head();
		assertEquals("image/jpeg", head.get("Content-Type"));
		assertEquals(64, ImageIO.read(new ByteArrayInputStream(wire.body(head))).getWidth());

		File outside = new File(folder.getParentFile(), "other.mp4");
		new FileOutputStream(outside).close();
		// An existing MP4 outside the recordings folder gets 404 instead of a thumbnail.
		assertEquals("HTTP/1.1 404 Not Found", new Wire(port).get("/?thumbnailPath=" + outside.getPath(), AUTH).head().get(""));
	}

	@Test
	public void wrongCredentialsAreRefusedAndIPhonesRedirected() throws Exception {
		// A wrong password, another password and no Authorization header at all are each refused.
		assertEquals("HTTP/1.1 401 Unauthorized", new Wire(port).get("/VIDEO", Wire.basic("user", "wrong")).head().get(""));
		assertEquals("HTTP/1.1 401 Unauthorized", new Wire(port).get("/VIDEO", Wire.basic("user", "PASS")).head().get(""));
		assertEquals("HTTP/1.1 401 Unauthorized", new Wire(port).get("/VIDEO", "").head().get(""));

		// With valid credentials, an iPhone user agent is redirected to the ipcamvision scheme,
		// keeping host, port and path.
		Map<String, String> head = new Wire(port).get("/VIDEO", AUTH + "User-Agent: Mozilla/5.0 (iPhone; CPU iPhone OS 6_0)\r\n").head();
		assertEquals("HTTP/1.1 301 Moved Permanently", head.get(""));
		assertEquals("ipcamvision://127.0.0.1:" + port + "/VIDEO", head.get("Location"));
	}

	@Test
	public void devicesAreRegisteredAndUnregisteredInPrefs() throws Exception {
		String reply = service("<service name='REGIST_DEVICE'><device id='viewer-1'><type>ANDROID</type>"
				+ "<registrationID>reg-1</registrationID></device></service>");
		assertTrue(reply.contains("<device id='viewer-1'>"));
		assertTrue(reply.contains("<host id='robolectric-phone'>"));
		assertTrue(reply.contains("<portNumber>" + port + "</portNumber>"));
		assertTrue(reply.contains("<privateIP>127.0.0.1</privateIP>"));
		// The list is stored with double-quoted attributes though the request used single quotes,
		// so the check sees the rewritten list, not an echo of the request.
		assertTrue(prefs().getString("DEVICELIST_XML", "").contains("<device id=\"viewer-1\"><type>ANDROID</type><registrationID>reg-1</registrationID>"));

		// The id is sent in upper case yet removes viewer-1, so the match ignores case.
		reply = service("<service name='UNREGIST_DEVICE'><device id='VIEWER-1'/></service>");
		assertTrue(reply.contains("<service name='UNREGIST_DEVICE'>"));
		assertFalse(prefs().getString("DEVICELIST_XML", "").contains("viewer-1"));
	}

	@Test
	public void controlCommandsWorkTheCamera() throws Exception {
		Camera back = Phone.camera(webCamera);
		assertTrue(service(control("FOCUSING")).contains("result='success'"));
		assertTrue(shadowOf(back).hasRequestedAutoFocus());

		String flash = back.getParameters().getFlashMode();
		service(control("TOGGLE_FLASH"));
		String toggled = back.getParameters().getFlashMode();
		assertFalse(toggled.equals(flash));
		service(control("TOGGLE_FLASH"));
		// Whatever the starting mode, the second toggle lands on the other of on and off from the
		// first toggle.
		assertEquals("off".equals(toggled) ? "on" : "off", back.getParameters().getFlashMode());

		assertTrue(service(control("ZOOM_IN")).contains("<command id='ZOOM_IN' result='success'>"));

		assertTrue(service(control("CAMERA_CHANGE")).contains("result='success'"));
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		assertTrue(webCamera.isFrontCamera());
	}

	@Test
	public void mp4RecordingHoldsTheCameraAndShowsANoticeInsteadOfFrames() throws Exception {
		// With the feeder stopped, whatever image the server sends can only come from the
		// recording notice.
		feeder.interrupt();
		feeder.join();
		File mp4 = new File(Phone.recordings(app), "20261217094500_webcam_viewer.mp4");
		assertTrue(webCamera.startRecording("MP4", 500000, 60000, mp4.getPath(), null, null));
		assertEquals(AVRecorder.FORMAT.MP4, AVRecorder.getFormat());

		Wire wire = new Wire(port).get("/IMAGE", AUTH);
		BufferedImage notice = ImageIO.read(new ByteArrayInputStream(wire.body(wire.head())));
		// 320 wide marks the notice, against 640 for a camera frame.
		assertEquals(320, notice.getWidth());
		Wire video = new Wire(port).get("/VIDEO", AUTH);
		video.head();
		assertEquals(320, ImageIO.read(new ByteArrayInputStream(video.part("videoBoundary", new HashMap<String, String>()))).getWidth());
		assertTrue(service(control("CAMERA_CHANGE")).contains("<command id='CAMERA_CHANGE' result='fail'>can not change the camera while MP4 recording.</command>"));

		// AVRecorder is driven through static calls, so the recording is stopped before the test
		// ends.
		AVRecorder.stop();
		assertFalse(AVRecorder.isRecording());
	}

	@Test
	public void webCamAddressIsAnnouncedByUdp() throws Exception {
		DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 7999));
		udp.setSoTimeout(5000);
		DatagramPacket packet = new DatagramPacket(new byte[256], 256);
		udp.receive(packet);
		udp.close();
		assertEquals("webcam://127.0.0.1:" + port, new String(packet.getData(), 0, packet.getLength()));
	}

	// The remote start. On a phone frames and the restart share the main looper: no frame is in flight.
	private void restartWithoutFrames() throws InterruptedException {
		feeder.interrupt();
		feeder.join();
		app.sendBroadcast(new android.content.Intent("android.intent.action.REMOTE_SERVER_START"));
		// Robolectric queues the broadcast on the main looper; idling runs the receiver and the
		// restart now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String control(String command) {
		return "<service name='CONTROL'><command id='" + command + "'/></service>";
	}

	private String service(String xml) throws Exception {
		// The XML declaration is prepended and the reply must be text/xml. Its body is read by
		// Content-Length, and the connection is closed after each call.
		Wire wire = new Wire(port).post("/SERVICE", AUTH, "<?xml version='1.0' encoding='utf-8'?>" + xml);
		Map<String, String> head = wire.head();
		assertEquals("text/xml", head.get("Content-Type"));
		String reply = new String(wire.body(head));
		wire.close();
		return reply;
	}

	private android.content.SharedPreferences prefs() {
		return app.getSharedPreferences("pref", Context.MODE_PRIVATE);
	}
}
