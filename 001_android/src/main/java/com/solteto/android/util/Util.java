/*
 * Static helpers for an Android app, grouped by task: byte-order packing of shorts, ints and longs
 * in byte arrays; byte-pattern and substring search; SEED block encryption through Seedx128; MD5
 * digests; HTTP client setup and raw request parsing; local address lookup; bitmap decoding,
 * rotation and NV21 conversion; process and package queries; zlib compression; and reverse
 * geocoding with fallbacks. The methods hold no shared fields, so each call stands alone. A few
 * build on each other: getLocalIPAddress(Context) falls back from getWifiIPAddress to the
 * interface scan, and addressFromCoords uses getDefaultHttpClient and createSAXReader. The
 * synchronized methods lock on the class object.
 */
package com.solteto.android.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.solteto.android.network.http.Http;
import com.solteto.android.widget.PinchImageView_v1;

import net.iharder.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.BufferedHeader;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.CharArrayBuffer;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Util {
	/**
	 * Builds a 16-bit value from the two bytes at nOffset, with the first byte high when
	 * bBigEndian is set; for {0x12, 0x34} big-endian gives 0x1234 and little-endian gives 0x3412.
	 * The compound += narrows the int sum back to short, so results of 0x8000 and above come out
	 * negative.
	 */
	public static short ByteToShort(byte[] bNumber, int nOffset, boolean bBigEndian) {
		short nReturn = 0;
		int nBits = (bBigEndian ? 8 : 0);
		for (int i = 0; i < 2; i++) {
			// Masking with 0xff drops sign extension, so a byte 0xF0 adds 240 rather than -16.
			nReturn += ((short)bNumber[nOffset + i] & 0xff) << nBits;
			nBits += (bBigEndian ? -8 : 8);
		}
		return nReturn;
	}

	/**
	 * Inverse of ByteToShort; writes two bytes from nOffset, so the caller's array needs room for
	 * nOffset + 2.
	 */
	public static void ShortToByte(short nValue, byte[] bNumber, int nOffset, boolean bBigEndian) {
		int nBits = (bBigEndian ? 8 : 0);
		for (int i = 0; i < 2; i++) {
			bNumber[nOffset + i] = (byte)(((nValue >> nBits) & 0xff));
			nBits += (bBigEndian ? -8 : 8);
		}
	}

	/**
	 * The shift starts at 24 and steps down by 8 for big-endian, or starts at 0 and steps up; {0,
	 * 0, 1, 2} big-endian gives 0x0102 = 258.
	 */
	public static int ByteToInt(byte[] bNumber, int nOffset, boolean bBigEndian) {
		int nReturn = 0;
		int nBits = (bBigEndian ? 24 : 0);
		for (int i = 0; i < 4; i++) {
			nReturn += ((bNumber[nOffset + i] & 0xff) << nBits);
			nBits += (bBigEndian ? -8 : 8);
		}
		return nReturn;
	}

	public static void IntToByte(int nValue, byte[] bNumber, int nOffset, boolean bBigEndian) {
		int nBits = (bBigEndian ? 24 : 0);
		for (int i = 0; i < 4; i++) {
			bNumber[nOffset + i] = (byte)(((nValue >> nBits) & 0xff));
			nBits += (bBigEndian ? -8 : 8);
		}
	}

	/**
	 * The byte is widened to long before shifting because an int shift uses only the low five bits
	 * of the distance, so shifts of 32 to 56 would wrap.
	 */
	public static long ByteToLong(byte[] bNumber, int nOffset, boolean bBigEndian) {
		long nReturn = 0;
		int nBits = (bBigEndian ? 56 : 0);
		for (int i = 0; i < 8; i++) {
			nReturn += ((((long)bNumber[nOffset + i]) & 0xffL) << nBits);
			nBits += (bBigEndian ? -8 : 8);
		}
		return nReturn;
	}

	public static void LongToByte(long nValue, byte[] bNumber, int nOffset, boolean bBigEndian) {
		int nBits = (bBigEndian ? 56 : 0);
		for (int i = 0; i < 8; i++) {
			bNumber[nOffset + i] = (byte)(((nValue >> nBits) & 0xffL));
			nBits += (bBigEndian ? -8 : 8);
		}
	}

	/**
	 * Prints each byte in the range as two hex digits; a newline follows every byte whose absolute
	 * array index is 15 mod 16, so rows line up with the array start rather than with offset.
	 */
	public static void HexDump(String description, byte[] bData, int offset, int length) {
		System.out.println(description);
		for(int i = offset, l = i+length; i < l ; i++)
			System.out.print(String.format("%02x", bData[i]) + (i % 16 == 15 ? "\n" : " "));
		if(bData.length % 16 != 0) System.out.println("");
	}

	
	/**
	 * Case-insensitive search over the whole array; returns the first match index or -1.
	 */
	public static int IndexOf(byte[] bSource, String szCompare) {
		return IndexOf(bSource, szCompare, 0, bSource.length);
	}

	/**
	 * Each position is compared byte by byte against both the upper- and lower-case encodings, so
	 * "http" finds "xxHTTP" at 2. The two forms must encode to the same number of bytes, as with
	 * ASCII. An nLength of -1 means search to the end, and an empty pattern never enters the inner
	 * loop, so it yields -1.
	 */
	public static int IndexOf(byte[] bSource, String szCompare, int nOffset, int nLength) {
		byte[] bCompare1 = szCompare.toUpperCase().getBytes();
		byte[] bCompare2 = szCompare.toLowerCase().getBytes();
		
		if(nLength == -1) nLength = bSource.length - nOffset;
		int nStartIndex = (nOffset < 0 ? 0 : nOffset);
		for(int i = nStartIndex;i <= (nOffset + nLength - bCompare1.length);i++) {
			int j = 0;
			while(j < bCompare1.length&&(bSource[i + j] == bCompare1[j] || bSource[i+ j] == bCompare2[j])) { 
				// Returns as soon as the last pattern byte matches; the outer bound stops i where
				// a full pattern no longer fits in the range.
				if(j == (bCompare1.length - 1)) return i;
				j++;
			}
		}
		return -1;
	}

	public static int IndexOf(byte[] bSource, byte[] bCompare) {
		return IndexOf(bSource, bCompare, 0, bSource.length);
	}

	/**
	 * Exact-match version with the same range rules; an empty pattern also returns -1.
	 */
	public static int IndexOf(byte[] bSource, byte[] bCompare, int nOffset, int nLength) {
		if(nLength == -1) nLength = bSource.length - nOffset;
		int nStartIndex = (nOffset < 0 ? 0 : nOffset);
		for(int i = nStartIndex;i <= (nOffset + nLength - bCompare.length);i++) {
			int j = 0;
			while(j < bCompare.length&&bSource[i + j] == bCompare[j]) { 
				if(j == (bCompare.length - 1)) return i;
				j++;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the text after the first keyword up to the next endMark, or to the end when there is
	 * none; null when keyword is absent. findValue("a=1;b=2", "b=", ";") gives "2".
	 */
	public static String findValue(String source, String keyword, String endMark) {
		int nIndex = source.indexOf(keyword);
		if(nIndex == -1) return null;
		
		int nIndex2 = source.indexOf(endMark, nIndex + keyword.length());
		if(nIndex2 == -1) nIndex2 = source.length();
		
		return source.substring(nIndex + keyword.length(), nIndex2);
	}

	
	// SEED-128 in ECB mode; the message is zero-padded to a multiple of 16 bytes.
	public static byte[] Encrypt(byte[] bUserKey, byte[] bMessage, int nOffset, int nLength) {
        if(null == bUserKey){
            // Placeholder default key
            bUserKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        }
        // The key schedule goes into a 32-int array that every SeedEncrypt call in the loop reads.
        int []pdwRoundKey = new int[32];
        Seedx128.SeedEncRoundKey(pdwRoundKey, bUserKey);

        // Rounds the length up to a whole block: 20 bytes give (20 + 15) / 16 * 16 = 32, and the
        // extra 12 bytes keep the array's zero fill. A zero length gives an empty result.
        byte []bCipher = new byte[(nLength + 15) / 16 * 16];
        System.arraycopy(bMessage, nOffset, bCipher, 0, nLength);
        // Each 16-byte block is encrypted independently in the new buffer, leaving bMessage
        // untouched.
        for(int i = 0; i < bCipher.length; i+=16){
            Seedx128.SeedEncrypt(pdwRoundKey, bCipher, i);
        }
        return bCipher;
	}

	// Decrypts in place and returns the same buffer.
	public static byte[] Decrypt(byte[] bUserKey, byte[] bMessage, int nOffset, int nLength) {
        if(null == bUserKey){
            // Placeholder default key
            bUserKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        }
        // Builds the schedule with the same SeedEncRoundKey call Encrypt uses before decrypting
        // block by block.
        int []pdwRoundKey = new int[32];
        Seedx128.SeedEncRoundKey(pdwRoundKey, bUserKey);
        // Padding added by Encrypt is not stripped; callers get the zero-filled tail back and must
        // track the real message length themselves.
        for(int i = nOffset, l = i + nLength; i < l; i +=16){
            Seedx128.SeedDecrypt(pdwRoundKey, bMessage, i);
        }
        return bMessage;
	}
	
	/**
	 * Digests the string's default-charset bytes and Base64-encodes the 16-byte result into 24
	 * characters; on any exception it prints the trace and returns the empty string.
	 */
	public static String MD5_Hash(String plainText) {
		String hash = "";
	    try {
	        MessageDigest md = MessageDigest.getInstance( "MD5" );
	        byte[] md5code = md.digest( plainText.getBytes() );
	        hash = Base64.encodeBytes(md5code);
	    }
	    catch( Exception ex ) {
	    	ex.printStackTrace();
	    }
	
	    return hash;
	}
	
	
	/**
	 * Checks direct children only, not deeper descendants, and returns the first whose tag equals
	 * the given one, or null.
	 */
	public static View getChildByTag(ViewGroup parent, Object tag) {
		for(int i = 0;i < parent.getChildCount();i++) {
			Object childTag = parent.getChildAt(i).getTag();
			if(childTag != null && childTag.equals(tag))
				return parent.getChildAt(i);
		}
		return null;
	}
	
	public static Object IsNull(Object nullable, Object nullValue) {
		return nullable != null ? nullable : nullValue;
	}
	
	/**
	 * Credentials are attached only when both values are non-null and not both empty; the
	 * AuthScope with null host and realm and ANY_PORT offers them to any server. The one timeout,
	 * in milliseconds, applies to connecting, socket reads and waiting for a pooled connection.
	 */
	public static HttpClient getDefaultHttpClient(String id, String password, int timeout) {
		DefaultHttpClient httpClient = new DefaultHttpClient();

		if(id != null && password != null && !("".equals(id) && "".equals(password))) {
			httpClient.getCredentialsProvider().setCredentials(
						new AuthScope(null, AuthScope.ANY_PORT, null), 
						new UsernamePasswordCredentials(id, password));
		}
		
		HttpParams httpParameters = httpClient.getParams();
		
		httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);
		
		ConnManagerParams.setTimeout(httpParameters, timeout);
		
		return httpClient;
	}
	
	/**
	 * Returns the first non-loopback address in enumeration order: any IPv6 address when
	 * addressType is "IPV6", otherwise only a site-local IPv4 address such as 192.168.x.x. Returns
	 * null when nothing matches.
	 */
	public static String getLocalIPAddress(String addressType) throws Exception {
		Enumeration<NetworkInterface> networkInterface = NetworkInterface.getNetworkInterfaces();

	    while(networkInterface.hasMoreElements()) {
	        NetworkInterface inf = networkInterface.nextElement();
	        Enumeration<InetAddress> ipAddress = inf.getInetAddresses();
	        while (ipAddress.hasMoreElements()) {
	            InetAddress inetAddress = ipAddress.nextElement();
	            if (!inetAddress.isLoopbackAddress()) {
	            	if("IPV6".equals(addressType) && inetAddress instanceof Inet6Address) {
		                return inetAddress.getHostAddress().toString();
	            	}
	            	else if(!"IPV6".equals(addressType) && inetAddress instanceof Inet4Address && inetAddress.isSiteLocalAddress()) {
		                return inetAddress.getHostAddress().toString();
	            	}
	            }
	        }

	    }

		return null;
	}

	public static String getWifiIPAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();
		String ipString = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff),(ip >> 16 & 0xff),(ip >> 24 & 0xff));		
		return ipString;
	}
	
	
	public static String getLocalIPAddress(Context context) throws Exception {
		String ipString = getWifiIPAddress(context);
		// Falls back to scanning interfaces for a site-local IPv4 address when Wi-Fi has none.
		if("0.0.0.0".equals(ipString)) {
			return getLocalIPAddress("IPV4");
		}
		
		return ipString;
	}
	

	/**
	 * Reads lines until the first empty one: the first line is parsed as a request line under the
	 * key "RequestLine", each later line as a header keyed by its name exactly as written. A
	 * repeated header name keeps only the last value.
	 */
	public static HashMap<String, Object> parseHttpHeader(String headers_str) throws Exception {
		StringReader sr = new StringReader(headers_str);
		BufferedReader bur = new BufferedReader(sr);
		
		HashMap<String, Object> headerList = new HashMap<String, Object>();
		
		int line_index = 0;
		String line = null;
		while((line = bur.readLine()) != null) {
			if(line.length() == 0) break;
			
			if(line_index == 0) {
				BasicLineParser parser = new BasicLineParser();
				RequestLine request_line = BasicLineParser.parseRequestLine(line, parser);
				headerList.put("RequestLine", request_line);
			} else {
				CharArrayBuffer cab = new CharArrayBuffer(line.length());
				cab.append(line);
				Header h = new BufferedHeader(cab);
				headerList.put(h.getName(), h);
			}
	
			line_index++;
		}
		bur.close();
		sr.close();
		
		return headerList;
	}
	
	/**
	 * Parses the head like parseHttpHeader but straight from the stream, so the stream is left
	 * positioned at the body.
	 */
	public static HashMap<String, Object> parseHttpRequest(InputStream is) throws Exception {
		DataInputStream bur = new DataInputStream(is);
		
		HashMap<String, Object> itemList = new HashMap<String, Object>();
		String line = null;
		int line_index = 0;
		while((line = bur.readLine()) != null) {
			if(line.length() == 0) break;
			
			if(line_index == 0) {
				BasicLineParser parser = new BasicLineParser();
				RequestLine request_line = BasicLineParser.parseRequestLine(line, parser);
				itemList.put("RequestLine", request_line);
			} else {
				CharArrayBuffer cab = new CharArrayBuffer(line.length());
				cab.append(line);
				Header h = new BufferedHeader(cab);
				itemList.put(h.getName(), h);
			}
	
			line_index++;
		}
	
		RequestLine request_line = (RequestLine)itemList.get("RequestLine");
		if(request_line != null) {
			// Only POST bodies are read: exactly Content-Length bytes go under "BodyBuffer". A
			// missing header gives an empty body, and readFully throws EOFException if the stream
			// ends early. The lookup key is case-sensitive.
			if("POST".equalsIgnoreCase(request_line.getMethod())) {
				Header header = (Header)itemList.get("Content-Length");
				String szContentLength = (header == null ? "0" : header.getValue());
				int nContentLength = Integer.parseInt(szContentLength);
				byte[] bodyBuffer = new byte[nContentLength];
				bur.readFully(bodyBuffer);
				itemList.put("BodyBuffer", bodyBuffer);
			}
		}
		
		return itemList;
	}
	
	/**
	 * Uses the telephony device ID and falls back to ANDROID_ID when that is null or empty.
	 */
	public static String getDeviceID(Context context) {
		TelephonyManager manager  = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);	
		String deviceID = manager.getDeviceId();
		if(deviceID == null || "".equals(deviceID)) {
			deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		
		return deviceID;
	}
	
	/**
	 * Attempts a TCP connect within timeout milliseconds and closes the socket at once; any
	 * exception, including a timeout, yields false.
	 */
	public static boolean canConnect(String ipAddress, int portNumber, int timeout) {
		boolean result = false;
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(ipAddress, portNumber), timeout);
			socket.close();
			
			result = true;
		}
		catch(Exception e) {
		}
		
		return result;
	}
	
	/**
	 * Decodes only the bounds, allocating no pixels; the rectangle carries the image's pixel width
	 * and height.
	 */
	public static Rect getImageRect(byte[] buffer, int offset, int length) {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(buffer, offset, length, bmOptions);
		
		Rect imageRect = new Rect(0, 0, bmOptions.outWidth, bmOptions.outHeight);
		return imageRect;
	}
	
	public static Bitmap decodeImageWithSampling(byte[] buffer, int offset, int length, int targetWidth, int targetHeight, Bitmap.Config bmConfig) {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(buffer, offset, length, bmOptions);

		int photoWidth = bmOptions.outWidth;
		int photoHeight = bmOptions.outHeight;
		
		// Takes the smaller integer ratio so neither side falls below the target. BitmapFactory
		// rounds inSampleSize down to a power of two, so 4000x3000 to 1000x1000 gives min(4, 3) =
		// 3, used as 2, producing 2000x1500.
		int scaleFactor = Math.min(photoWidth/targetWidth, photoHeight/targetHeight);
		bmOptions.inPreferredConfig = bmConfig;
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		Bitmap decodeBitmap = BitmapFactory.decodeByteArray(buffer, offset, length, bmOptions);
		// The EXIF orientation is read from the raw buffer; null leaves the decoded bitmap as is.
		PinchImageView_v1.Orientation orientation = PinchImageView_v1.Orientation.parseExifOrientation(buffer);
		if(orientation != null) {
			// Apply the EXIF rotation and mirroring to the decoded image
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation.getRotateDegrees());
			// preScale applies the mirroring in source coordinates before the rotation that
			// postRotate added.
			matrix.preScale(orientation.getHorizontal() ? -1 : 1, orientation.getVertical() ? -1 : 1);
	
			// Rotations of 0 or 180 keep width and height; 90 or 270 swap them for the new bitmap.
			boolean isSameWidthAndHeight = ((int)orientation.getRotateDegrees() % 180 == 0);
			
	        RectF dst = new RectF();
	        // Mapping the source rectangle shows where the rotation moved it: 90 degrees sends a W
	        // by H image to x in [-H, 0], so translating by H brings it back onto the canvas.
	        matrix.mapRect(dst, new RectF(0, 0, decodeBitmap.getWidth(), decodeBitmap.getHeight()));
			matrix.postTranslate(Math.abs(dst.left), Math.abs(dst.top));
	
	        Bitmap tempBitmap = Bitmap.createBitmap(isSameWidthAndHeight ? decodeBitmap.getWidth() : decodeBitmap.getHeight(), isSameWidthAndHeight ? decodeBitmap.getHeight() : decodeBitmap.getWidth(), bmConfig);
	        Canvas tempCanvas = new Canvas(tempBitmap);
	        tempCanvas.drawBitmap(decodeBitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
	        // The decoded bitmap is recycled once drawn, and the rotated copy replaces it.
	        decodeBitmap.recycle();
	        decodeBitmap = tempBitmap;
		}

		return decodeBitmap;
	}


	/**
	 * Input is NV21: a full-size Y plane of width times height bytes followed by interleaved V,U
	 * pairs at half resolution, with one pair shared by each 2 by 2 pixel block. Gray mode reads
	 * only the Y plane.
	 */
	public static Bitmap convertFromYuv(boolean isGrayImage, int frameWidth, int frameHeight, byte[] aNv21ImageData, int nOffset) {
		final int wh = frameWidth * frameHeight;
		final int[] aArgbData = new int[wh];

		if(isGrayImage) {
			for(int i = 0; i < wh; ++i) {
				int nGray = aNv21ImageData[nOffset + i] & 0xff;
				aArgbData[i] = 0xff000000 + (nGray << 16) + (nGray << 8) + nGray;
			}
		} else {
			for(int y = 0; y < frameHeight; ++y) {
				for(int x = 0; x < frameWidth; ++x) {
					int Y = aNv21ImageData[nOffset + y * frameWidth + x] & 0xff;

					// Each chroma row is frameWidth bytes long and serves two pixel rows, hence y
					// >> 1; x & ~1 picks the even byte of the pair, which holds V, with U after
					// it.
					int V = aNv21ImageData[nOffset + (y >> 1) * frameWidth + wh + (x & ~1) + 0] & 0xff;
					int U = aNv21ImageData[nOffset + (y >> 1) * frameWidth + wh + (x & ~1) + 1] & 0xff;

					final float Yn = 1.164f;
					// Y is floored at 16 so the limited-range term never goes negative; the
					// coefficients are the standard BT.601 conversion.
					if(Y < 16) Y = 16;

					int R = Math.round(Yn * (Y - 16) + 1.596f * (V - 128));
					int G = Math.round(Yn * (Y - 16) - 0.813f * (V - 128) - 0.391f * (U - 128));
					int B = Math.round(Yn * (Y - 16) + 2.018f * (U - 128));
					
					// Clamps each channel to 0..255 before packing it into an opaque ARGB int.
					R = (R < 0) ? 0 : ((R > 255) ? 255 : R);
					G = (G < 0) ? 0 : ((G > 255) ? 255 : G);
					B = (B < 0) ? 0 : ((B > 255) ? 255 : B);

					aArgbData[y * frameWidth + x] = 0xff000000 + (R << 16) + (G << 8) + B;
				}
			}
		}

		Bitmap bmpOut = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
		bmpOut.setPixels(aArgbData, 0, frameWidth, 0, 0, frameWidth, frameHeight);		

		return bmpOut;
	}
	
	/**
	 * The buffer is sized from available() and filled by one read; any failure prints the trace
	 * and returns null.
	 */
	public static byte[] getAsset(Context context, String assetsPath) {
		byte[] binaryData = null;
		try {
			BufferedInputStream fileInputStream = new BufferedInputStream(context.getAssets().open(assetsPath));
			binaryData = new byte[fileInputStream.available()];
			fileInputStream.read(binaryData, 0, binaryData.length);
			fileInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			binaryData = null;
		}
		
		return binaryData;
	}
	
	/**
	 * Maps the EXIF tag to 90, 180 or 270 degrees; a missing tag, a mirrored or normal value, or
	 * any exception gives 0.
	 */
	public synchronized static int GetExifOrientation (String imageFile) {
		try {
			ExifInterface exif = new ExifInterface(imageFile);
			
			if(exif != null) {
				int nOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,-1);
				
				if(nOrientation != -1) {
					switch(nOrientation){ 
						case ExifInterface.ORIENTATION_ROTATE_90: { 
							return 90; 
						} 
						case ExifInterface.ORIENTATION_ROTATE_180: { 
							return 180; 
						}  
						case ExifInterface.ORIENTATION_ROTATE_270: { 
							return 270; 
						} 
					}
				}
			} 
		} catch (Exception e) { 
			e.printStackTrace();
		}
		
		return 0; 
	}
	
	/**
	 * Returns the input unchanged for 0 degrees, for null, on OutOfMemoryError, or when
	 * createBitmap hands back the same object. Otherwise the original is recycled, so the caller
	 * must use only the returned bitmap.
	 */
	public synchronized static Bitmap GetRotatedBitmap (Bitmap bitmapOriginal, int rotateDegrees) {
		if(rotateDegrees == 0) return bitmapOriginal;
		if(bitmapOriginal == null) return bitmapOriginal; 
		
		Matrix matrix = new Matrix(); 
		// Rotating about the centre; createBitmap with the matrix sizes the output to fit the
		// rotated image.
		matrix.setRotate(rotateDegrees, (float) bitmapOriginal.getWidth() / 2, (float) bitmapOriginal.getHeight() / 2); 

        try {
        	Bitmap bitmapOutput = Bitmap.createBitmap(bitmapOriginal, 0, 0, bitmapOriginal.getWidth(), bitmapOriginal.getHeight(), matrix, true);
        	
        	if(bitmapOriginal != bitmapOutput) {
        		bitmapOriginal.recycle();
        		return bitmapOutput;
        	}
        } catch(OutOfMemoryError t) {
        }
        
        return bitmapOriginal;
	}
	
	// Goes to the home screen, then kills the package's processes after killInterval milliseconds.
	public static void KillProcess(final Context context, final String packageName, final int killInterval) {
		try {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startMain);
	        
			// The worker thread lets this method return at once; after sleeping it kills every
			// process whose name equals packageName, ignoring case, then asks for the package's
			// background processes to be killed. Each failure is printed and the loop goes on.
			new Thread(new Runnable() { 
				@Override 
				public void run() { 
					try { Thread.sleep(killInterval); } catch(Exception e) { } 
					try {
						ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE); 
						List<RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
						for(RunningAppProcessInfo processInfo:processInfos) {
							if(processInfo.processName.equalsIgnoreCase(packageName)) {
								Exception killError = null;
								try {
									Process.killProcess(processInfo.pid); 
								} catch(Exception e) {
									killError = e;
								}
								
								if(killError != null) killError.printStackTrace();
								try {
									activityManager.killBackgroundProcesses(packageName);
								} catch(Exception e) { e.printStackTrace(); }
							}
						} 
					} catch(Exception e) { 
						e.printStackTrace(); 
					}
				} 
			}).start();


		} catch(Exception e) { 
			e.printStackTrace();
		}
	}
	
	
	/**
	 * True when the top activity of any of up to maxTasks running tasks belongs to packageName,
	 * ignoring case.
	 */
	public static boolean isRunningProcess(Context context, String packageName, int maxTasks) {
		boolean isRunningTask = false;
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> taskInfos = activityManager.getRunningTasks(maxTasks);
		for(final RunningTaskInfo taskInfo:taskInfos) {
			if(taskInfo.topActivity.getPackageName().equalsIgnoreCase(packageName)) {
				isRunningTask = true;
				break;
			}
		}
		
		return isRunningTask;
	}

	/**
	 * Both conditions must hold: a task whose top activity is in the package, and a process named
	 * after the package with foreground importance.
	 */
	public static boolean isForegroundProcess(Context context, String packageName, int maxTasks) {
		boolean isRunningTask = false;
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> taskInfos = activityManager.getRunningTasks(maxTasks);
		for(final RunningTaskInfo taskInfo:taskInfos) {
			if(taskInfo.topActivity.getPackageName().equalsIgnoreCase(packageName)) {
				isRunningTask = true;
				break;
			}
		}
		
		boolean isRunningForegroundProcess = false;
		if(isRunningTask) {
			List<RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
			for(final RunningAppProcessInfo processInfo:processInfos) {
				if(processInfo.processName.equalsIgnoreCase(packageName) && processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					isRunningForegroundProcess = true;
					break;
				}
			}
		}

		return isRunningForegroundProcess;
	}

	public static boolean isInstallPackage(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		// The GET_UNINSTALLED_PACKAGES flag also lists packages removed with their data kept, and
		// the name match ignores case.
		List<ApplicationInfo> installedPkgList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		
		boolean isInstallPackage = false;
		for(ApplicationInfo applicationInfo:installedPkgList) {
			if(packageName.equalsIgnoreCase(applicationInfo.packageName)) {
				isInstallPackage = true;
				break;
			}
		}
		
		return isInstallPackage;
	}
	
	// Copies the APK from assets into the app's files directory and opens the package installer for it.
	public static void installPackageFromAssets(Context context, String apkPath) {
		InputStream fIn = null;
		BufferedInputStream bis = null;
		DataInputStream inputFile = null;
		BufferedOutputStream buffer = null;
		try {
			fIn = context.getAssets().open(apkPath);
			bis = new BufferedInputStream(fIn);
			inputFile = new DataInputStream(bis);
			FileOutputStream apkFile = context.openFileOutput("apkTemp.apk", Context.MODE_WORLD_READABLE);
			buffer = new BufferedOutputStream(apkFile);
		} catch(Exception e) {
			e.printStackTrace();
			// If opening the asset or the output file fails, nothing is copied and no installer is
			// shown.
			return;
		}
		
		try {
			int len = inputFile.available(); 
			byte[] bBuf = new byte[len];
			
			int l = 0;
			while((l = inputFile.read(bBuf)) != -1) {
				buffer.write(bBuf, 0, l);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				buffer.close();
				inputFile.close();
				bis.close();
				fIn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		PackageManager packageManager = context.getPackageManager();
		// The path points to the files directory that openFileOutput wrote to.
		String filePath = "data/data/" + context.getPackageName() + "/files/" + "apkTemp.apk";
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);

		// The installer opens only when the copied file parses as a package archive.
		if(packageInfo != null) {
			File packageFile = new File(filePath);
			Intent intent = new Intent(Intent.ACTION_VIEW); 
			intent.setDataAndType(Uri.fromFile(packageFile), "application/vnd.android.package-archive"); 
			context.startActivity(intent);
		}
	}


    /**
     * Deflates the default-charset bytes with zlib framing at the best level, draining 1024-byte
     * chunks until the deflater reports it is finished.
     */
    public static byte[] compress(String string) throws IOException {
        byte[] dataByte = string.getBytes();

        Deflater deFlater = new Deflater();
        deFlater.setLevel(Deflater.BEST_COMPRESSION);
        deFlater.setInput(dataByte);
        deFlater.finish();

        ByteArrayOutputStream bao = new ByteArrayOutputStream( dataByte.length );

        byte[] buf = new byte[1024];
        while ( !deFlater.finished()) {
            int compByte = deFlater.deflate(buf);
            bao.write( buf, 0, compByte );
        }

        bao.close();
        deFlater.end();

        return bao.toByteArray();

    }

    public static String decompress( byte[] bytes) throws Exception{
        Inflater inFlater = new Inflater();
        inFlater.setInput( bytes );

        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while ( !inFlater.finished() ) {
            int compByte = inFlater.inflate(buf);
            // Stops on truncated or dictionary-needing input, where inflate makes no progress and
            // the loop would otherwise never end.
            if (compByte == 0 && (inFlater.needsInput() || inFlater.needsDictionary())) throw new EOFException("Unexpected end of ZLIB input stream");
            bao.write( buf, 0, compByte );
        }

        bao.close();
        inFlater.end();

        // Decodes with the default charset, which must match the one compress used.
        return new String(bao.toByteArray());

    }


	// Tries the platform Geocoder, then the Google geocoding API, then the Daum API.
	public static String addressFromCoords(Context context, double latitude, double longitude, Locale locale) {
		
		// Each stage returns only a non-empty address; an empty result or any exception moves on
		// to the next stage.
		try {
			try { 
				Geocoder geocoder = new Geocoder(context, locale);
				List<Address> lstAddress = geocoder.getFromLocation(latitude, longitude, 1);
				// An empty result list throws here and drops to the web lookup.
				Address addressList = lstAddress.get(0);		
				String szAddress = "";
				// Address lines are joined with no separator until getAddressLine returns null.
				for(int i = 0;addressList.getAddressLine(i) != null;i++) {
					szAddress += addressList.getAddressLine(i);
				}
				// Removes that literal prefix with or without its trailing space.
				szAddress = szAddress.trim().replace("대한민국 ", "").replace("대한민국", "");
				
				if(!"".equals(szAddress)) {
					return szAddress;
				}
			}
			catch(Exception ex) {
			}
			

			String GOOGLE_GEOCODE_FRONT = "http://maps.googleapis.com/maps/api/geocode/xml?sensor=false";
			String GOOGLE_GEOCODE_LATLNG = "&latlng=%f,%f";
			String geocodeURL = String.format(GOOGLE_GEOCODE_FRONT + GOOGLE_GEOCODE_LATLNG, latitude, longitude);
			// The client has no credentials and a 5000 ms timeout, and Accept-Language follows the
			// locale.
			HttpClient useHttpClient = getDefaultHttpClient(null, null, 5000);
			String geocodeXML = Http.get(geocodeURL).use(useHttpClient).charset("UTF-8").followRedirects(true).header("Accept-Language",locale.toString()).asString();

			SAXReader reader = createSAXReader();
			Document document = reader.read(new StringReader(geocodeXML));
			
			String status = document.selectSingleNode("/GeocodeResponse/status").getStringValue();
			if("OK".equals(status)) {
				String szAddress = "";
				// Prefers a result typed postal_code, then any result, and takes the first one's
				// formatted_address.
				List<Element> result = document.selectNodes("GeocodeResponse/result[type='postal_code']");
				if(result.size() == 0) {
					result = document.selectNodes("GeocodeResponse/result");
				}
				
				if(result.size() > 0) {
					szAddress = result.get(0).selectSingleNode("formatted_address").getStringValue();
				}
	
				szAddress = szAddress.trim().replace("대한민국 ", "").replace("대한민국", "");
				if(!"".equals(szAddress)) {
					return szAddress;
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		try {
	        String DaumMeshUpGeocodeURL = "http://apis.daum.net/local/geo/coord2addr?apikey=%s&output=xml&latitude=%f&longitude=%f";
	        String DAUM_DEVELOP_KEY = "YOUR_DAUM_API_KEY";
	        HttpClient useHttpClient = getDefaultHttpClient(null, null, 5000);
	        // The key is filled into the URL by String.format along with the coordinates.
	        String responseString = Http.get(String.format(DaumMeshUpGeocodeURL, DAUM_DEVELOP_KEY, latitude, longitude)).use(useHttpClient).charset("UTF-8").followRedirects(true).asString();
	
	        SAXReader reader = createSAXReader();
	        Document document = reader.read(new StringReader(responseString));
	        // Reads the fullName attribute of the rcode element; a missing element or attribute
	        // throws and is swallowed.
	        Element addressNode = (Element)document.selectSingleNode("rcode");
        	
        	String szAddress =  addressNode.attributeValue("fullName");
        	szAddress = szAddress.trim().replace("대한민국 ", "").replace("대한민국", "");
        	if(!"".equals(szAddress)) {
        		return szAddress;
        	}
		}
		catch(Exception ex) {
		}
		
		// Empty string when all three lookups fail.
		return "";
	}

	/**
	 * Both XML parses in addressFromCoords go through this reader, so no DTD or external entity is
	 * fetched.
	 */
	private static SAXReader createSAXReader() {
		SAXReader reader = new SAXReader();
		// Resolve every external entity to empty content
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader;
	}
	
	// True when a launcher is on top and this app's process is neither foreground nor visible.
	public static boolean homeDetecting(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// Collects the package of every activity that can handle the home intent.
		List<ResolveInfo> launcherResolveList = context.getPackageManager().queryIntentActivities(intent, 1);
		if(launcherResolveList != null) {
			List<String> launcherPackageList = new ArrayList<String>();
			for(ResolveInfo resolveInfo:launcherResolveList) {
				launcherPackageList.add(resolveInfo.activityInfo.packageName);
			}

			ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the single top task is checked against the launcher packages.
			List<RunningTaskInfo> currentTasks = activityManager.getRunningTasks(1);
			if(currentTasks.size() != 0) {
				if(launcherPackageList.contains(currentTasks.get(0).topActivity.getPackageName())) {
					List<RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
					for(RunningAppProcessInfo processInfo:processList) {
						// Finds this app's own process by pid and checks that its package list
						// contains this app; importance below visible then means the app sits
						// behind the launcher.
						if(Process.myPid() == processInfo.pid) {
							for( String packageName : processInfo.pkgList ) {
								if(context.getPackageName().equals(packageName)) {
									if( processInfo.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND
											&& processInfo.importance != RunningAppProcessInfo.IMPORTANCE_VISIBLE ) {
										return true;
									}
								}
							}
						}
					}
				}		
			}
		}

		return false;
	}
}
