/*
 * Exercises Util's static calls under Robolectric with native graphics. These cover block
 * encryption against known vectors and with padding at an offset, byte-order conversion, byte and
 * text search, hashing and HTTP request parsing. They also cover JPEG decoding steered by a flag
 * in a comment segment, YUV conversion, compression, assets, geocoding, network checks, and
 * process and package queries. Shadows supply the address, process list and task list these calls
 * read.
 */
package com.solteto.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import com.solteto.android.SmartWebCam.Phone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.RequestLine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowProcess;

/**
 * Util's public calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static byte[] hex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		// Two hex digits make one byte; parsing FE gives 254, which the cast turns into -2.
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	@Test
	public void seedEncryptGivesRfc4269VectorsAndDecryptRoundTrips() {
		String[][] vectors = { // key, plaintext, ciphertext (RFC 4269, appendix B)
			{"00000000000000000000000000000000", "000102030405060708090A0B0C0D0E0F", "5EBAC6E0054E166819AFF1CC6D346CDB"},
			{"000102030405060708090A0B0C0D0E0F", "00000000000000000000000000000000", "C11F22F20140505084483597E4370F43"},
			{"4706480851E61BE85D74BFB3FD956185", "83A2F8A288641FB9A4E9A5CC2F131C7D", "EE54D13EBCAE706D226BC3142CD40D4A"},
			{"28DBC3BC49FFD87DCFA509B11D422BE7", "B41E6BE2EBA84A148E2EED84593C5EC7", "9B9B7BFCD1813CB95D0B3618F40F5122"}};
		for (String[] vector : vectors) {
			// The arguments are key, data, offset and length; decryption must undo encryption on
			// the same vector.
			assertArrayEquals(hex(vector[2]), Util.Encrypt(hex(vector[0]), hex(vector[1]), 0, 16));
			assertArrayEquals(hex(vector[1]), Util.Decrypt(hex(vector[0]), hex(vector[2]), 0, 16));
		}
		assertArrayEquals("no key: the zero key", hex(vectors[0][2]), Util.Encrypt(null, hex(vectors[0][1]), 0, 16));

		byte[] message = "a message of 21 bytes".getBytes();
		byte[] cipher = Util.Encrypt(hex(vectors[3][0]), message, 0, message.length);
		// 21 bytes need two 16-byte blocks, which is 32 bytes.
		assertEquals("zero-padded to whole blocks", 32, cipher.length);
		byte[] buffer = new byte[40];
		// The ciphertext sits at offset 8 of a 40-byte buffer, so the offset must be honoured.
		System.arraycopy(cipher, 0, buffer, 8, 32);
		// The return value is ignored and the asserts read the buffer, so the plaintext must be
		// written back in place.
		Util.Decrypt(hex(vectors[3][0]), buffer, 8, 32);
		assertArrayEquals(message, Arrays.copyOfRange(buffer, 8, 8 + message.length));
		// After the 21 message bytes at 8 to 28, the 11 padding bytes at 29 to 39 are zero.
		assertArrayEquals(new byte[11], Arrays.copyOfRange(buffer, 8 + message.length, 40));
	}

	@Test
	public void byteOrderSearchAndHash() {
		byte[] bytes = new byte[8];
		Util.IntToByte(0x12345678, bytes, 0, true);
		Util.IntToByte(-2, bytes, 4, false);
		// true writes big-endian 12 34 56 78; false writes -2 little-endian as FE FF FF FF.
		assertArrayEquals(hex("12345678FEFFFFFF"), bytes);
		assertEquals(0x12345678, Util.ByteToInt(bytes, 0, true));
		assertEquals(-2, Util.ByteToInt(bytes, 4, false));
		Util.LongToByte(0x0102030405060708L, bytes, 0, false);
		assertArrayEquals(hex("0807060504030201"), bytes);
		assertEquals(0x0102030405060708L, Util.ByteToLong(bytes, 0, false));
		// Reading the little-endian bytes as big-endian gives the byte-reversed value.
		assertEquals(0x0807060504030201L, Util.ByteToLong(bytes, 0, true));
		Util.ShortToByte((short) 0x1234, bytes, 0, true);
		// Written big-endian as 12 34, then read little-endian as 0x3412.
		assertEquals((short) 0x3412, Util.ByteToShort(bytes, 0, false));

		byte[] text = "xx Content-Length: 5\r\n\r\nhello".getBytes();
		assertEquals("either case", 3, Util.IndexOf(text, "content-LENGTH"));
		// "xx Content-Length: 5" is 20 characters, so the blank line starts at 20.
		assertEquals(20, Util.IndexOf(text, "\r\n\r\n"));
		// "hello" starts at 24 and runs past 25, so it is not found within that bound.
		assertEquals(-1, Util.IndexOf(text, "hello", 0, 25));
		// With -1 as the bound the search goes on, and "llo" is found at 26.
		assertEquals(24, Util.IndexOf(text, "llo".getBytes(), 20, -1) - 2);
		// The value keeps the space after the start marker and stops before the end marker.
		assertEquals(" 5", Util.findValue(new String(text), "Length:", "\r\n"));
		// With no ";" after it, the value runs to the end of the text.
		assertEquals("hello", Util.findValue(new String(text), "\r\n\r\n", ";"));
		assertNull(Util.findValue(new String(text), "Host:", "\r\n"));

		// The 16-byte digest comes back as 24 Base64 characters.
		assertEquals("kAFQmDzST7DWlj99KOF/cg==", Util.MD5_Hash("abc"));
	}

	@Test
	public void httpRequestIsParsedWithItsBody() throws Exception {
		// Content-Length 7 is shorter than the 10 bytes after the blank line, so only "<a/>xyz" is
		// taken and "GET" is left.
		String post = "POST /SERVICE HTTP/1.1\r\nHost: 127.0.0.1:8080\r\nContent-Length: 7\r\n\r\n<a/>xyzGET";
		HashMap<String, Object> request = Util.parseHttpRequest(new ByteArrayInputStream(post.getBytes()));
		assertEquals("POST", ((RequestLine) request.get("RequestLine")).getMethod());
		assertEquals("/SERVICE", ((RequestLine) request.get("RequestLine")).getUri());
		// Each header is stored under its name as a Header object.
		assertEquals("127.0.0.1:8080", ((Header) request.get("Host")).getValue());
		assertEquals("<a/>xyz", new String((byte[]) request.get("BodyBuffer")));

		request = Util.parseHttpHeader("GET /VIDEO HTTP/1.1\r\nUser-Agent: iPhone\r\n\r\nbody");
		assertEquals("/VIDEO", ((RequestLine) request.get("RequestLine")).getUri());
		assertEquals("iPhone", ((Header) request.get("User-Agent")).getValue());
		// Only the request line and the one header are kept; no body is taken from a header
		// string.
		assertEquals(2, request.size());
	}

	@Test
	public void imageIsSampledDownAndTurnedByItsWebCamFlag() {
		Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 400; x++) {
			for (int y = 0; y < 200; y++) picture.setPixel(x, y, x < 200 ? Color.RED : Color.BLUE);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		byte[] plain = out.toByteArray();
		byte[] flag = "webcamflag=090~1~0".getBytes();
		// the flag in a comment segment right after the start of image
		ByteArrayOutputStream flagged = new ByteArrayOutputStream();
		flagged.write(plain, 0, 2);
		// A JPEG comment marker FF FE follows, with a two-byte big-endian length that counts
		// itself: 18 flag bytes plus 2 gives 20.
		flagged.write(new byte[] {(byte) 0xff, (byte) 0xfe, 0, (byte) (flag.length + 2)}, 0, 4);
		flagged.write(flag, 0, flag.length);
		// The rest of the original JPEG follows its start-of-image bytes unchanged.
		flagged.write(plain, 2, plain.length - 2);
		byte[] jpeg = flagged.toByteArray();

		Bitmap same = Util.decodeImageWithSampling(plain, 0, plain.length, 100, 50, Bitmap.Config.ARGB_8888);
		// A 400 by 200 picture asked for at 100 by 50 comes back 100 wide and unturned.
		assertEquals(100, same.getWidth());
		assertEquals(Color.RED, nearest(same.getPixel(10, 25)));

		Bitmap turned = Util.decodeImageWithSampling(jpeg, 0, jpeg.length, 100, 50, Bitmap.Config.ARGB_8888);
		// The flag turns the result a quarter, giving 50 by 100.
		assertEquals(50, turned.getWidth());
		assertEquals(100, turned.getHeight());
		assertEquals("mirrored, then turned a quarter right: the right half on top", Color.BLUE, nearest(turned.getPixel(25, 10)));
		assertEquals(Color.RED, nearest(turned.getPixel(25, 90)));
	}

	private static int nearest(int color) {
		// JPEG shifts colours slightly, so a pixel is classed by its stronger channel.
		return Color.red(color) > Color.blue(color) ? Color.RED : Color.BLUE;
	}

	// The phone's geocoder, knowing one address.
	@Implements(Geocoder.class)
	public static class KnownAddressGeocoder {
		/**
		 * Returns the same single address whatever coordinates or maximum are asked for.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.KOREA);
			address.setAddressLine(0, "대한민국 서울특별시 중구 세종대로 110");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = KnownAddressGeocoder.class)
	public void yuvCompressionAssetsAndAddress() throws Exception {
		// one byte before the frame, whose first pixel is red: Y 81, then V 240 and U 90
		byte[] nv21 = new byte[1 + 4 * 2 * 3 / 2];
		// Filling with 128 leaves every luma and chroma byte not set below neutral.
		Arrays.fill(nv21, (byte) 128);
		nv21[1] = 81;
		// The array is 13 bytes: 1 leading byte, 8 luma bytes for 4 by 2 pixels, then 4 chroma
		// bytes in V, U order, so the first pair sits at 9 and 10.
		nv21[1 + 8] = (byte) 240;
		nv21[1 + 9] = 90;
		// With true the chroma is ignored, and the pixel is grey at the luma value.
		assertEquals(Color.rgb(81, 81, 81), Util.convertFromYuv(true, 4, 2, nv21, 1).getPixel(0, 0));
		// With false the colour is converted, giving 254, 0, 0.
		assertEquals(Color.rgb(254, 0, 0), Util.convertFromYuv(false, 4, 2, nv21, 1).getPixel(0, 0));

		String text = "SmartWebCam SmartWebCam SmartWebCam SmartWebCam";
		byte[] packed = Util.compress(text);
		assertTrue(packed.length < text.length());
		assertEquals(text, Util.decompress(packed));
		// Runs on its own thread and is awaited for 5 s, so a decompress that hangs fails with a
		// timeout instead of blocking the run.
		Future<String> truncated = Executors.newSingleThreadExecutor().submit(() -> Util.decompress(Arrays.copyOf(packed, packed.length / 2)));
		try {
			truncated.get(5, TimeUnit.SECONDS);
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof EOFException);
		}

		assertTrue(new String(Util.getAsset(context, "browser.html")).contains("__WEBCAM_URL__"));
		assertNull(Util.getAsset(context, "missing.html"));

		// The result is the shadow's address line without its first word.
		assertEquals("서울특별시 중구 세종대로 110", Util.addressFromCoords(context, 37.5663, 126.9779, Locale.KOREA));
	}

	@Test
	public void networkAndDeviceCalls() throws Exception {
		Phone.setUp(context);
		assertEquals("127.0.0.1", Util.getLocalIPAddress(context));
		assertEquals("robolectric-phone", Util.getDeviceID(context));

		// Port 0 lets the system pick a free port.
		ServerSocket open = new ServerSocket(0);
		assertTrue(Util.canConnect("127.0.0.1", open.getLocalPort(), 1000));
		open.close();
		// Once closed, the same port refuses within the 1000 timeout.
		assertFalse(Util.canConnect("127.0.0.1", open.getLocalPort(), 1000));
	}

	@Test
	public void processAndPackageCalls() throws Exception {
		String app = context.getPackageName();
		assertTrue(Util.isInstallPackage(context, app));
		assertFalse(Util.isInstallPackage(context, "com.solteto.android.SmartWebCam.helper"));

		ShadowActivityManager activityManager = shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app, 4242, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		activityManager.setProcesses(Collections.singletonList(process));
		// A process alone is not enough; the app also needs a task.
		assertFalse("no task", Util.isRunningProcess(context, app, 10));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, app + ".Activity.Main");
		activityManager.setTasks(Collections.singletonList(task));
		assertTrue(Util.isRunningProcess(context, app, 10));
		assertFalse("in the background", Util.isForegroundProcess(context, app, 10));
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// Raising the registered process's importance to foreground flips the answer.
		assertTrue(Util.isForegroundProcess(context, app, 10));

		Util.KillProcess(context, app, 100);
		// Idling runs the queued work, so the home screen launch is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory("android.intent.category.HOME"));
		// Polls up to 40 times at 50 ms (2 s), since the kill of pid 4242 comes later.
		for (int i = 0; i < 40 && !ShadowProcess.wasKilled(4242); i++) Thread.sleep(50);
		assertTrue(ShadowProcess.wasKilled(4242));
	}
}
