/*
 * Turns the camera preview and microphone into a network webcam. It encodes each preview frame as
 * JPEG and the microphone as G.711 and 16-bit PCM, and sends them either to a remote relay over
 * two outgoing sockets (client mode) or to HTTP clients of its own embedded server (server mode).
 * Start reads a control URI to pick the mode, while startPreview and startAudioRecorder produce
 * the data. The preview callback and the recorder callbacks pass every frame to the relay sockets
 * and, through Server.sendVideoData, sendAudioData and sendPCMData, to each client filed in the
 * server's per-stream lists. Each accepted connection runs a Client thread that checks Basic
 * credentials and then serves a stream, one image, stored recordings, assets, XML commands or
 * uploaded speaker audio. All of these paths share the latest JPEG in jpegResponseBytes and the
 * device list kept as XML in the "pref" SharedPreferences.
 */
package com.solteto.android.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.solteto.android.io.FastByteArrayOutputStream;
import com.solteto.android.network.FindIP;
import net.iharder.Base64;
import com.solteto.android.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;
import org.apache.http.RequestLine;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class WebCamera extends SurfaceView implements SurfaceHolder.Callback {

	// ========================================
	// * 서비스 상수
	// ========================================
	public static final String AUDIO_SERVICE_NAME = "/AUDIO";		// 음성 송신 서비스 이름
	/**
	 * Clients that open this path get a WAV header followed by the raw 16-bit samples that
	 * OnRecording produces.
	 */
	public static final String PCM_SERVICE_NAME = "/PCM";			// PCM 음성 수신 서비스 이름
	public static final String VIDEO_SERVICE_NAME = "/VIDEO";		// 영상 송신 서비스 이름
	public static final String IMAGE_SERVICE_NAME = "/IMAGE";		// 영상 한장 수신 서비스 이름
	public static final String SERVER_SERVICE_NAME = "/SERVER";		// 내장 서버 모드 서비스 이름
	public static final String BROWSER_SERVICE_NAME = "/BROWSER";	// 웹브라우저 서비스 이름
	public static final String ETC_SERVICE_NAME = "/SERVICE";		// 기타 서비스 이름
	public static final String SPEAKER_SERVICE_NAME = "/SPEAKER";	// 스피커 서비스 이름

	// ========================================
	// * 서비스 상수
	// ========================================
	private static final String 	VIDEO_BOUNDARY_NAME = "videoBoundary";
	private static final String 	AUDIO_BOUNDARY_NAME = "audioBoundary";
	/**
	 * Callers fill the __NAME__ placeholders with replaceAll before getBytes. The blank line ends
	 * the header block, so the body is written directly after it, and Content-Length must equal
	 * that body's byte count.
	 */
	private static final String     GENERAL_HEADER =
		"HTTP/1.1 200 OK\r\n" +                              // 0
		"Server: SmartWebCam\r\n" +                          // 1
		"Content-Type: __CONTENT_TYPE__\r\n" +               // 2
		"Content-Length: __CONTENT_LENGTH__\r\n" + 	     // 3
		"\r\n";                                              // 4
	
	/**
	 * Used where the same connection is expected to carry another request: IMAGE replies,
	 * recording blocks and keep-alive variants.
	 */
	private static final String     GENERAL_KEEPALIVE_HEADER =
			"HTTP/1.1 200 OK\r\n" +                              // 0
			"Server: SmartWebCam\r\n" +                          // 1
			"Connection: Keep-Alive\r\n" +                       // 2
			"Content-Type: __CONTENT_TYPE__\r\n" +               // 3
			"Content-Length: __CONTENT_LENGTH__\r\n" + 	         // 4
			"\r\n";                                              // 5
	/**
	 * Sent once per stream connection and has no Content-Length, so the response never ends. Every
	 * frame that follows is one MULTIPART_BODY part plus its bytes, and each new part replaces the
	 * previous one in the viewer.
	 */
	private static final String 	MULTIPART_HEADER =
		"HTTP/1.1 200 OK\r\n" +                              // 0
		"Server: SmartWebCam\r\n" +                          // 1
		"Content-Type: multipart/x-mixed-replace; boundary=__BOUNDARY_NAME__\r\n" +										// 2
		"\r\n";                                              // 3
	/**
	 * Part header for one frame or audio block. The boundary line is "--" followed by the boundary
	 * name, for example "--videoBoundary".
	 */
	private static final String 	MULTIPART_BODY =
		"--__BOUNDARY_NAME__\r\n" +                              // 0
		"Content-Type: __CONTENT_TYPE__\r\n" +                              // 1
		"Content-Length: __CONTENT_LENGTH__\r\n" + 	         // 2
		"\r\n";                                              // 3
	/**
	 * Has no Content-Length, so the PCM stream runs until the socket closes. pcmService writes
	 * WAVE_HEADER straight after it.
	 */
	private static final String 	AUDIO_HEADER =
		"HTTP/1.1 200 OK\r\n" +                              // 0
		"Server: SmartWebCam\r\n" +                          // 1
		"Connection: Keep-Alive\r\n" +                       // 2
		"Content-Type: audio/x-wav\r\n" +                    // 3
		"\r\n";                                              // 4
	/**
	 * Sent to stream requests whose User-Agent contains "iPhone", with __LOCATION_URL__ pointing
	 * at the ipcamvision scheme.
	 */
	private static final String 	HTTP301_HEADER =
		"HTTP/1.1 301 Moved Permanently\r\n" +                            // 0
		"Server: SmartWebCam\r\n" +                                       // 1
		"Location: __LOCATION_URL__\r\n" +                                // 2
		"Content-Type: text/xml; charset=UTF-8\r\n" +                     // 3
		"Content-Length: 0\r\n" +                                         // 4
		"Connection: close\r\n" +                                         // 5
		"\r\n";                                                           // 6
	/**
	 * The WWW-Authenticate line asks an HTTP client to retry with Basic credentials. The
	 * connection is closed after this header is sent.
	 */
	private static final String 	HTTP401_HEADER =
		"HTTP/1.1 401 Unauthorized\r\n" +                                 // 0
		"Server: SmartWebCam\r\n" +                                       // 1
		"Content-Type: text/xml; charset=UTF-8\r\n" +                     // 2
		"WWW-Authenticate: Basic realm='IPCamVision'\r\n" +               // 3
		"Content-Length: 0\r\n" +                                         // 4
		"Connection: close\r\n" +                                         // 5
		"\r\n";                                                           // 6
	/**
	 * recordingFiles fills __RECORDING_FILES_XML__ with one RECORDING_FILES_ITEM_XML per stored
	 * recording.
	 */
	private static final String     RECORDING_FILES_RESPONSE_XML =
		"<?xml version='1.0' encoding='utf-8'?>\r\n" +                // 0
		"<service name='__SERVICE_NAME__'>" +                           // 1
		"	<recordingFiles>" +                                         // 2
		"		__RECORDING_FILES_XML__" +                              // 3
		"	</recordingFiles>" +                                        // 4
		"</service>";                                                   // 5
	private static final String 	RECORDING_FILES_ITEM_XML =
		"<recordingItem name='__RECORDING_NAME__' status='__RECORDING_STATUS__'>" +                         // 0
		"	<thumbnailURI>__RECORDING_THUMBNAIL__</thumbnailURI>" +     // 1
		"	<date>__RECORDING_DATE__</date>" +                          // 2
		"	<size>__RECORDING_SIZE__</size>" +                          // 3
		"	<time>__RECORDING_TIME__</time>" +                          // 4
		"	<timeString>__RECORDING_TIMESTRING__</timeString>" +        // 5
		"	<type>__RECORDING_TYPE__</type>" +                          // 6
		"	<format>__RECORDING_FORMAT__</format>" +                          // 7
		"	<uri>__RECORDING_URI__</uri>" +                                         // 8
        "</recordingItem>";                         // 9
	/**
	 * Unlike the other templates, the inner block below uses %d slots and is filled with
	 * String.format, one block for each profile entry.
	 */
	private static final String     RECORDING_ITEM_PROFILE_RESPONSE_XML =
		"<?xml version='1.0' encoding='utf-8'?>\r\n" +                // 0
		"<service name='__SERVICE_NAME__'>" +                           // 1
		"	<recordingItem id='__MEDIA_ID__' type='__AVTYPE__'>" +      // 2
		"		<profile>" +                                            // 3
		"			__PROFILE_XML__" +                                  // 4
		"		</profile>" +                                           // 5
		"	</recordingItem>" +                                         // 6
		"</service>";                                                   // 7
	private static final String     RECORDING_ITEM_PROFILE_XML =
		"<blockProfile>" +                                              // 0
		"	<recordingTime>%d</recordingTime>" +                        // 1
		"	<playingTime>%d</playingTime>" +                            // 2
		"	<blockOffset>%d</blockOffset>" +                            // 3
		"	<blockLength>%d</blockLength>" +                            // 4
		"</blockProfile>";                                              // 5
	/**
	 * Shared by the REGIST_DEVICE and UNREGIST_DEVICE replies. Only the service name and the
	 * device fields differ between them.
	 */
	private static final String     REGIST_DEVICE_RESPONSE_XML =
		"<?xml version='1.0' encoding='utf-8'?>\r\n" +                // 0
		"<service name='__SERVICE_NAME__'>" +                           // 1
		"	<device id='__DEVICE_ID__'>" +                              // 2
		"		<type>__DEVICE_TYPE__</type>" +                         // 3
		"		<registrationID>__REGISTRATION_ID__</registrationID>" + // 4
		"	</device>" +                                                // 5
		"	<host id='__HOST_UUID__'>" +                                // 6
		"		<portNumber>__PORT_NUMBER__</portNumber>" +             // 7
		"		<privateIP>__PRIVATE_IP__</privateIP>" +                // 8
		"		<publicIP>__PUBLIC_IP__</publicIP>" +                   // 9
		"		<registrationID>__SERVER_REGISTRATION_ID__</registrationID>" + 	// 10
		"	</host>" +                                                // 11
		"</service>";                                                   // 12
	private static final String     CONTROL_RESPONSE_XML =
		"<?xml version='1.0' encoding='utf-8'?>\r\n" +                // 0
		"<service name='__SERVICE_NAME__'>" +                           // 1
		"	<command id='__COMMAND_ID__' result='__RESULT__'>__MESSAGE__</command>" + // 2
		"</service>";                                                   // 3
	/**
	 * Posted to the relay at the start of each outgoing session. It names the host, the stream
	 * (/AUDIO or /VIDEO) and the credentials the relay checks.
	 */
	private static final String     HOSTING_XML =
		"<?xml version='1.0' encoding='utf-8'?>\r\n" +                // 0
		"<hostInfo id='__HOST_ID__'>\r\n" +                             // 1
		"	<actionName>__SERVICE_NAME__</actionName>\r\n" +            // 2
		"	<authID>__AUTH_ID__</authID>\r\n" +                         // 3
		"	<authPassword>__AUTH_PASSWORD__</authPassword>\r\n" +       // 4
		"</hostInfo>";                                                  // 5
	/**
	 * Content-Length is filled from hostingXML.length(), a character count, which equals the byte
	 * count only while the XML stays single-byte text.
	 */
	private static final String     HOSTING_HTTP_DATA =
		"POST /hosting HTTP/1.1\r\n" +                                  // 0
		"Content-Length: __CONTENT_LENGTH__\r\n" +                      // 1
		"\r\n" +                                                        // 2
		"__POST_DATA__";                                                // 3
	/**
	 * Read timeout in milliseconds for the relay sockets. The IMAGE and SPEAKER connections use
	 * six times this value, that is 30000 ms.
	 */
	private static final int 	RESPONSE_TIMEOUT = 5000;
	private static final int 	NETWORK_CONNECT_TIMEOUT = 5000;
	/**
	 * When orientation method is USE_EXIFHEADER, this prefix replaces the start of each outgoing
	 * JPEG up to its first 0xff 0xdb pair. makeExifHeader writes into this array at offsets 190
	 * and 230 before use.
	 */
	private static final byte[] EXIF_HEADER = new byte[] {
		(byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xe1, 0x01, 0x0c, 0x45, 0x78, 0x69, 0x66, 0x00, 0x00, 0x49, 0x49, 0x2a, 0x00,                // 0x0000
		0x08, 0x00, 0x00, 0x00, 0x0c, 0x00, 0x32, 0x01, 0x02, 0x00, 0x14, 0x00, 0x00, 0x00, (byte)0x9e, 0x00,                // 0x0010
		0x00, 0x00, 0x12, 0x01, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x10, 0x01,                // 0x0020
		0x02, 0x00, 0x14, 0x00, 0x00, 0x00, (byte)0xb2, 0x00, 0x00, 0x00, 0x09, (byte)0x92, 0x03, 0x00, 0x01, 0x00,                // 0x0030
		0x00, 0x00, (byte)0xff, (byte)0xff, 0x00, 0x00, 0x08, (byte)0x92, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00,                // 0x0040
		0x00, 0x00, 0x32, 0x01, 0x02, 0x00, 0x14, 0x00, 0x00, 0x00, (byte)0xc6, 0x00, 0x00, 0x00, 0x07, (byte)0x92,                // 0x0050
		0x03, 0x00, 0x01, 0x00, 0x00, 0x00, (byte)0xff, (byte)0xff, 0x00, 0x00, 0x03, (byte)0xa4, 0x03, 0x00, 0x01, 0x00,                // 0x0060
		0x00, 0x00, (byte)0xff, (byte)0xff, 0x00, 0x00, 0x01, 0x01, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, (byte)0x80, 0x02,                // 0x0070
		0x00, 0x00, 0x00, 0x01, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, (byte)0xe0, 0x01, 0x00, 0x00, 0x0f, 0x01,                // 0x0080
		0x02, 0x00, 0x0c, 0x00, 0x00, 0x00, (byte)0xda, 0x00, 0x00, 0x00, 0x69, (byte)0x87, 0x04, 0x00, 0x01, 0x00,                // 0x0090
		0x00, 0x00, (byte)0xe6, 0x00, 0x00, 0x00, (byte)0xe6, 0x00, 0x00, 0x00, 0x10, 0x00, 0x00, 0x00, 0x00, 0x00,                // 0x00a0
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x77, 0x65,                // 0x00b0
		0x62, 0x63, 0x61, 0x6d, 0x66, 0x6c, 0x61, 0x67, 0x3d, 0x30, 0x30, 0x30, 0x7c, 0x31, 0x7c, 0x31,                // 0x00c0
		0x00, 0x00, 0x32, 0x30, 0x31, 0x32, 0x3a, 0x30, 0x37, 0x3a, 0x31, 0x33, 0x20, 0x31, 0x36, 0x3a,                // 0x00d0
		0x35, 0x36, 0x3a, 0x30, 0x30, 0x00, 0x53, 0x6d, 0x61, 0x72, 0x74, 0x57, 0x65, 0x62, 0x43, 0x61,                // 0x00e0
		0x6d, 0x00, 0x02, 0x00, 0x01, 0x02, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00, 0x04, 0x01, 0x00, 0x00,                // 0x00f0
		0x02, 0x02, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,                // 0x0100
		(byte)0xff, (byte)0xdb, 0x00, 0x43, 0x00, 0x50, 0x37, 0x3c, 0x46, 0x3c, 0x32, 0x50, 0x46, 0x41, 0x46, 0x5a,                // 0x0110, marker 0xffdb
		0x55, 0x50, 0x5f, 0x78, (byte)0xc8, (byte)0x82, 0x78, 0x6e, 0x6e, 0x78, (byte)0xf5, (byte)0xaf, (byte)0xb9, (byte)0x91, (byte)0xc8, (byte)0xff,                // 0x0120
		(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,                // 0x0130
		(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,                // 0x0140
		(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff                // 0x0150
	};
	/**
	 * pcmService writes this once after AUDIO_HEADER, before the little-endian samples that
	 * OnRecording sends.
	 */
	private static final byte[] WAVE_HEADER = new byte[] {
		0x52, 0x49, 0x46, 0x46, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x57, 0x41,
		0x56, 0x45, 0x66, 0x6D, 0x74, 0x20, 0x10, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00,
		0x40, 0x1F, 0x00, 0x00, (byte)0x80, 0x3E, 0x00, 0x00, 0x02, 0x00, 0x10, 0x00,
		0x64, 0x61, 0x74, 0x61, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF
	};

	/**
	 * processService converts the name attribute of the request's <service> element with valueOf,
	 * so the attribute must spell a constant exactly, for example name='RECORDING_FILES'.
	 */
	private enum SERVICE {
		REGIST_DEVICE(1),
		UNREGIST_DEVICE(2),
		RECORDING_FILES(3),
		RECORDING_ITEM_DATA(4),
		RECORDING_ITEM_PROFILE(5),
		CONTROL(6);
		private final int service;
		SERVICE(int value) {
			this.service = value;
		}
		int value() {
			return this.service;
		}
	};
	/**
	 * Selected by the orientationMethod query parameter in startPreview. USE_MATRIX rotates and
	 * re-encodes each frame; USE_EXIFHEADER keeps the camera's JPEG and puts EXIF_HEADER in front
	 * of it.
	 */
	public enum ORIENTATION_METHOD {
		USE_MATRIX(1),
		USE_EXIFHEADER(2);
		private final int method;
		ORIENTATION_METHOD(int value) {
			this.method = value;
		}
		int value() {
			return this.method;
		}
	};
	/**
	 * Matched with valueOf against the id attribute of a CONTROL request's <command> element.
	 */
	public enum CONTROL {
		FOCUSING(1),
		CAMERA_CHANGE(2),
		TOGGLE_FLASH(3),
		ZOOM_IN(4),
		ZOOM_OUT(5);
		private final int control;
		CONTROL(int value) {
			this.control = value;
		}
		int value() {
			return this.control;
		}
	};
	/**
	 * A remote device that registered through REGIST_DEVICE. Identity is the uuid alone, compared
	 * ignoring case, which the contains and indexOf lookups in registDevice and unregistDevice
	 * depend on.
	 */
	public static class Device {

		// ========================================
		// * Constants
		// ========================================
		private static enum TYPE {
			/**
			 * These names are the text stored in the XML <type> elements and parsed back with
			 * valueOf. unregistDevice builds its lookup key with UNKNOWN because only the uuid
			 * matters for matching.
			 */
			UNKNOWN(0),
			ANDROID(1),
			IPHONE(2);
			private final int type;
			TYPE(int value) {
				this.type = value;
			}
			int value() {
				return this.type;
			}
		};

		// ========================================
		// * Instance Variables
		// ========================================
		private String			uuid;
		private TYPE			type;
		private String			registrationID;
		/**
		 * Milliseconds since the epoch, taken from System.currentTimeMillis at registration and
		 * refreshed on each re-registration.
		 */
		private long			registTime;

		// ----------------------------------------
		// Constructor
		// ----------------------------------------
		public Device(String uuid, TYPE type, String registrationID, long registTime) {
			this.uuid = uuid;
			this.type = type;
			this.registrationID = registrationID;
			this.registTime = registTime;
		}

		// ----------------------------------------
		// Get Methods
		// ----------------------------------------
		public String getUUID() {
			return this.uuid;
		}
		public TYPE getType() {
			return this.type;
		}
		public String getRegistrationID() {
			return this.registrationID;
		}
		public long getRegistTime() {
			return this.registTime;
		}

		// ----------------------------------------
		// Set Methods
		// ----------------------------------------
		public void setType(TYPE type) {
			this.type = type;
		}
		public void setRegistrationID(String registrationID) {
			this.registrationID = registrationID;
		}
		public void setRegistTime(long registTime) {
			this.registTime = registTime;
		}

		// ----------------------------------------
		// Override Methods
		// ----------------------------------------
		@Override
		public boolean equals(Object object) {
			// A device whose uuid is null equals no device, not even itself, so list lookups never
			// find it.
			boolean isEqual = false;

			if ((object != null) && (object instanceof Device)) {
				Device targetItem = (Device)object;
				if ((targetItem.uuid != null) && (this.uuid != null))
					isEqual = targetItem.uuid.equalsIgnoreCase(this.uuid);
			}
			return isEqual;
		}
		@Override
		public String toString() {
			return String.format(
				"UUID=%s, TYPE=%s, REGISTRATION_ID=%s, REGIST_TIME=%s",
				uuid, type.toString(), registrationID, new Date(registTime).toString());
		}

		// ----------------------------------------
		// Static Methods
		// ----------------------------------------
		public static ArrayList<Device> fromXML(String xml) throws Exception {
			// Reads the form that toXML writes. Each /deviceList/device needs an id attribute and
			// type, registrationID and registTime children. A missing child, a non-numeric time or
			// a type name outside TYPE throws out of this method, and Start then keeps an empty
			// list.
			ArrayList<Device> deviceItems = new ArrayList<Device>();
			SAXReader reader = new SAXReader();
			List<Element> list = reader.read(new StringReader(xml)).selectNodes("/deviceList/device");

			for (Element element : list) {
				String uuid = element.attributeValue("id");
				String type = element.selectSingleNode("type").getStringValue();
				String registrationID = element.selectSingleNode("registrationID").getStringValue();
				long registTime = Long.parseLong(element.selectSingleNode("registTime").getStringValue());
				TYPE deviceType = TYPE.valueOf(type);

				deviceItems.add(new Device(uuid, deviceType, registrationID, registTime));
			}
			return deviceItems;
		}
		public static String toXML(ArrayList<Device> deviceItems) throws Exception {
			// Parses an empty <deviceList/> root and appends one <device> per item in list order.
			// Reading the result with fromXML gives back the same uuids, types, ids and times.
			String xml = "<?xml version='1.0' encoding='UTF-8'?><deviceList/>";
			SAXReader reader = new SAXReader();
			Document document = reader.read(new StringReader(xml));
			DocumentFactory factory = DocumentFactory.getInstance();
			Element deviceList = (Element)document.selectSingleNode("/deviceList");
            Element device;
            Element type;
            Element registrationID;
            Element operationDate;

			for (Device item : deviceItems) {
				device = factory.createElement("device");
				device.add(factory.createAttribute(device, "id", item.getUUID()));

				type = factory.createElement("type");
				type.setText(Util.IsNull(item.getType(), "").toString());

				registrationID = factory.createElement("registrationID");
				registrationID.setText(Util.IsNull(item.getRegistrationID(), "").toString());

				operationDate = factory.createElement("registTime");
				operationDate.setText(Util.IsNull(item.getRegistTime(), "").toString());

				device.add(type);
				device.add(registrationID);
				device.add(operationDate);

				deviceList.add(device);
			}
			return document.asXML();
		}
	};
	/**
	 * Describes one entry of the recordings folder for the RECORDING_FILES reply. A directory is
	 * read as an MJPEG recording made of audio.g711 and video.mjpeg; any other file is read as MP4
	 * through MediaMetadataRetriever. The first 14 characters of the name are cut into pieces of
	 * 4, 2, 2, 2, 2 and 2 characters and joined as a date and time, so a shorter name makes
	 * substring throw.
	 */
	public static class RecordingItem {

		// ========================================
		// * Constants
		// ========================================
		public enum TYPE {
			MOTION_DETECT(1),
			WEBCAM_VIEWER(2);
			private final int type;
			TYPE(int value) {
				this.type = value;
			}
			int value() {
				return this.type;
			}
		};

		// ========================================
		// * Instance Variables
		// ========================================
		private String				thumbnailURI;
		private String				recordingDate;
		private long				recordingSize;
		private long				recordingTime;
		private String				recordingTimeString;
		private TYPE				recordingType;
		private AVRecorder.FORMAT	recordingFormat;
		private String				recordingURI;

		// ----------------------------------------
		// Constructor
		// ----------------------------------------
		public RecordingItem(String recordingPath, String recordingName) {
			File recordingFile = new File(recordingPath);
			AVRecorder.FORMAT recordingExtension = (recordingFile.isDirectory()) ? AVRecorder.FORMAT.MJPEG : AVRecorder.FORMAT.MP4;

			if (recordingExtension == AVRecorder.FORMAT.MJPEG) {
				File audioFile = new File(recordingPath + "/audio.g711");
				File videoFile = new File(recordingPath + "/video.mjpeg");
				long startTime = 0;
				long endTime = 0;
				FileInputStream fis = null;

				try {
					thumbnailURI = "";
					fis = new FileInputStream(videoFile);

					// video.mjpeg is a run of frames. Each frame is a FRAME_HEADER_SIZE header,
					// holding a timestamp at byte 0 and the body length at byte 8, followed by
					// that many JPEG bytes. The loop reads every header and skips its body.
					byte[] header = new byte[AVRecorder.FRAME_HEADER_SIZE];

					// Counting stops as soon as a read returns less than a whole header, so a
					// trailing partial header is ignored.
					while (fis.read(header) >= AVRecorder.FRAME_HEADER_SIZE) {
						long timestamp = Util.ByteToLong(header, 0, true);
						int datasize = Util.ByteToInt(header, 8, true);

						// The first timestamp becomes the start and endTime keeps the largest
						// seen, so the span covers the whole file even if timestamps are not in
						// order.
						if (startTime == 0)
							startTime = timestamp;
						if (endTime < timestamp)
							endTime = timestamp;
						fis.skip(datasize);
						// Only the first frame's position is recorded: a query with offset
						// FRAME_HEADER_SIZE and that frame's length.
						if ("".equals(thumbnailURI)) {
							thumbnailURI = String.format("mediaID=%s&offset=%d&length=%d", recordingName, AVRecorder.FRAME_HEADER_SIZE, datasize);
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					try {
						// If the file could not be opened, fis is null and the exception from
						// close is swallowed here, leaving both times at 0.
						fis.close();
					}
					catch (Exception e) {
					}
				}

				recordingDate = String.format("%s-%s-%s %s:%s:%s",
					recordingName.substring(0, 4),  recordingName.substring(4, 6), recordingName.substring(6, 8),
					recordingName.substring(8, 10), recordingName.substring(10, 12), recordingName.substring(12, 14));
				recordingSize = audioFile.length() + videoFile.length();
				// Timestamps are in milliseconds. A span of 3,725,000 ms becomes 3725 s, which
				// gives hh 1, mm (3725 - 3600) / 60 = 2 and ss 5, that is "01:02:05". A zero or
				// negative span is forced to 1 ms, which divides down to 0 s.
				recordingTime = ((endTime - startTime) <= 0) ? 1 : endTime - startTime;
				recordingTime /= 1000;
				recordingType = (recordingName.endsWith("_detect")) ? TYPE.MOTION_DETECT : TYPE.WEBCAM_VIEWER;
				recordingFormat = AVRecorder.FORMAT.MJPEG;
				recordingURI = String.format("mediaID=%s", recordingName);

				int hh = (int)(recordingTime / 3600);
				int mm = (int)((recordingTime - hh * 3600) / 60);
				int ss = (int)recordingTime % 60;

				recordingTimeString = String.format("%02d:%02d:%02d", hh, mm, ss);
			}
			else {
				// The duration metadata is in milliseconds and is cut to whole seconds. The
				// thumbnail is a thumbnailPath query that Client.run passes to thumbnailDownload,
				// and the recording URI is the plain file path.
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();

				retriever.setDataSource(recordingPath);
				thumbnailURI = String.format("thumbnailPath=%s", recordingPath);
				recordingDate = String.format("%s-%s-%s %s:%s:%s",
					recordingName.substring(0, 4),  recordingName.substring(4, 6), recordingName.substring(6, 8),
					recordingName.substring(8, 10), recordingName.substring(10, 12), recordingName.substring(12, 14));
				recordingSize = recordingFile.length();
				recordingTime = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
				try {
					retriever.release();
				}
				catch (Exception e) {
				}
				// MP4 motion recordings are recognised by the full "_detect.mp4" suffix, MJPEG
				// folders by "_detect" alone.
				recordingType = (recordingName.endsWith("_detect.mp4")) ? TYPE.MOTION_DETECT : TYPE.WEBCAM_VIEWER;
				recordingFormat = AVRecorder.FORMAT.MP4;
				recordingURI = recordingPath;

				int hh = (int)(recordingTime / 3600);
				int mm = (int)((recordingTime - hh * 3600) / 60);
				int ss = (int)recordingTime % 60;

				recordingTimeString = String.format("%02d:%02d:%02d", hh, mm, ss);
			}
		}

		// ----------------------------------------
		// Get Methods
		// ----------------------------------------
		public String getThumbnailURI() {
			return this.thumbnailURI;
		}
		public String getRecordingDate() {
			return this.recordingDate;
		}
		public long getRecordingSize() {
			return this.recordingSize;
		}
		public long getRecordingTime() {
			return this.recordingTime;
		}
		public String getRecordingTimeString() {
			return this.recordingTimeString;
		}
		public TYPE getRecordingType() {
			return this.recordingType;
		}
		public AVRecorder.FORMAT getRecordingFormat() {
			return this.recordingFormat;
		}
		public String getRecordingURI() {
			return this.recordingURI;
		}
	};

	// ========================================
	// * Internal(protected/private) Class
	// ========================================
	private class Client implements Runnable {

		// ========================================
		// * Instance Variables
		// ========================================
		private Socket socket;
		/**
		 * The credentials the server was started with. A request passes when both are empty, or
		 * when its Basic header matches them.
		 */
		private String authID;
		private String authPassword;
		private boolean localClient;
		private DataInputStream dis;
		private DataOutputStream dos;
		/**
		 * Keeps run's loop going. stop clears it, so a stop from any thread ends the loop once the
		 * current request returns.
		 */
		private boolean isStartClient = false;
		/**
		 * Set once a SPEAKER request is accepted. From then on run stops parsing HTTP and treats
		 * every byte on the socket as audio.
		 */
		private boolean isSpeakerServiceClient = false;
		/**
		 * Each raw read from a speaker upload takes at most 10240 bytes, and only the filled part
		 * is passed to audioPlayer.
		 */
		private byte [] speakerServiceBuffer = new byte[10240];

		// ----------------------------------------
		// 세션 이벤트 리스너
		// ----------------------------------------
		private SessionListener sessionListener;

		// ----------------------------------------
		// Constructor
		// ----------------------------------------
		public Client(SessionListener sessionListener) {
			this.sessionListener = sessionListener;
		}

		// ----------------------------------------
		// Get Method
		// ----------------------------------------
		public boolean isLocalClient() {
			// True when the last request's Host header named this device's local IP. The server's
			// private and public client counts are based on it.
			return this.localClient;
		}

		// ----------------------------------------
		// 클라이언트가 시작되었음을 알립니다.
		// ----------------------------------------
		public void start(Socket socket, String authID, String authPassword) {
			// The credentials are stored first. On a fresh client stop(true) finds no socket,
			// fires no end event and only resets the streams. onSessionStart with a null type then
			// files the client in allClient alone, and run continues on a new thread.
			this.authID = authID;
			this.authPassword = authPassword;
			stop(true);
			this.socket = socket;
			this.sessionListener.onSessionStart(this, null);
			(new Thread(this)).start();
		}

		// ----------------------------------------
		// 클라이언트가 종료되었음을 알립니다.
		// ----------------------------------------
		public void stop(boolean executeNow) {
			// The end event fires only while a socket is set, so stopping a client twice reports
			// once. The server's listener removes the client from every list.
			if (socket != null)
				sessionListener.onSessionEnd(this, null);

			// Sockets are accepted with SO_LINGER 0, under which close drops unsent bytes. This
			// 500 ms pause lets a reply just written drain first; executeNow true closes at once.
			if (executeNow == false) {
				try {
					Thread.sleep(500);
				}
				catch (Exception e) {
				}
			}

			// Each close has its own try, so a null or already closed stream does not skip the
			// closes after it.
			try {
				socket.close();
			}
			catch (Exception e) {
			}
			try {
				dis.close();
			}
			catch (Exception e) {
			}
			try {
				dos.close();
			}
			catch (Exception e) {
			}

			socket = null;
			dis = null;
			dos = null;
			isStartClient = false;
		}

		// ----------------------------------------
		// Client 에서 Thread 로 구현되는 실제 Logic 입니다.
		// ----------------------------------------
		@Override
		public void run() {
			try {
				dis = new DataInputStream(socket.getInputStream());
				dos = new DataOutputStream(socket.getOutputStream());
				isStartClient = true;

				// The local IP is read once per connection. Every request on it compares its Host
				// header against this value.
				String localIPAddress = Util.getLocalIPAddress(getContext());

				// Each pass parses one request and dispatches it. For stream services the pass
				// ends after the client is registered, and the next parseHttpRequest then blocks
				// on the socket while the capture threads push data. The connection ends when that
				// read fails or brings no request line.
				while (isStartClient) {
					if (isSpeakerServiceClient) {
						speakerService(dis, dos);
					}
					else {
						// The parsed request is a map keyed by "RequestLine", by header names such
						// as "Host", "Authorization" and "Range", and by "BodyBuffer" for the raw
						// body.
						HashMap<String, Object> request = Util.parseHttpRequest(dis);
						RequestLine requestLine = (RequestLine)request.get("RequestLine");
						// No request line means the peer closed the connection or sent nothing
						// parsable, so the client stops at once without replying.
						if (requestLine == null) {
							stop(true);
							break;
						}
						// Only the path selects the service. An empty path or "/" means VIDEO, so
						// a request for the root opens the video stream.
						String actionName = Uri.parse(requestLine.getUri()).getPath();
						if (actionName.equals("") || actionName.equals("/"))
							actionName = VIDEO_SERVICE_NAME;
						Header headerHost = (Header)request.get("Host");
						// A Host value "h:8080" gives host h and port 8080. Without a colon the
						// port falls back to "80". Without a Host header, the local IP and the
						// listening port are used instead.
						String[] hostAndPort = ((headerHost != null) ? headerHost.getValue() : (localIPAddress + ":" + server.getLocalPort())).split(":");
						String host = (hostAndPort.length < 1) ? localIPAddress : hostAndPort[0];
						String port = (hostAndPort.length < 2) ? "80" : hostAndPort[1];
						localClient = localIPAddress.equals(host);
						Header headerUserAgent = (Header)request.get("User-Agent");
						String userAgent = (headerUserAgent == null) ? "" : headerUserAgent.getValue();
						Header headerAuthorization = (Header)request.get("Authorization");
						String authorization = new String((headerAuthorization == null) ? "" : headerAuthorization.getValue());
						String[] authorizationData = authorization.split(" ");
						// The Authorization value is split at a space and its second token is
						// Base64-decoded. The result is split on ':' into ID and password, and any
						// missing piece becomes an empty string.
						String[] authorizationBase64 = ((authorizationData.length < 2) ? "" : new String(Base64.decode(authorizationData[1]))).split(":");
						String authID = (authorizationBase64.length < 1) ? "" : authorizationBase64[0];
						String authPassword = (authorizationBase64.length < 2) ? "" : authorizationBase64[1];
						// Access is open when the server was started with both an empty ID and an
						// empty password. Otherwise the ID is matched ignoring case and the
						// password exactly.
						boolean authorized = ("".equalsIgnoreCase(this.authID) && "".equalsIgnoreCase(this.authPassword)) || (this.authID.equalsIgnoreCase(authID) && this.authPassword.equals(authPassword));

						if (authorized == false) {
							dos.write(HTTP401_HEADER.getBytes());
							stop(false);
							break;
						}

						// A filepath query wins over every other dispatch, whatever the path, and
						// thumbnailPath comes next.
						String filePath = Uri.parse(requestLine.getUri()).getQueryParameter("filepath");
						// ----------------------------------------
						// filepath=... 파라미터가 지정되어 있는 경우, 파일을 다운로드 받도록 합니다.
						// ----------------------------------------
						if (filePath != null) {
							// resourceDownload returns true only after it has sent a 404. A served
							// file returns false, and the loop waits for another request on the
							// same connection.
							if (resourceDownload(filePath, request)) {
								stop(false);
								break;
							}
						}
						else {
							String thumbnailPath = Uri.parse(requestLine.getUri()).getQueryParameter("thumbnailPath");
							// ----------------------------------------
							// thumbnailPath=... 파라미터가 지정되어 있는 경우, 동영상 파일의 썸네일을 생성하여 전송합니다.
							// ----------------------------------------
							if (thumbnailPath != null) {
								if (thumbnailDownload(thumbnailPath, request)) {
									stop(false);
									break;
								}
							}
							else {
								String boundaryName = null;
								// Upper-casing the path lets the service names below match
								// "/video" as well as "/VIDEO".
								String serviceName = actionName.toUpperCase();	// Action Name

								if (serviceName.equalsIgnoreCase(VIDEO_SERVICE_NAME)) {
									boundaryName = VIDEO_BOUNDARY_NAME;
								}
								else if (serviceName.equalsIgnoreCase(AUDIO_SERVICE_NAME)) {
									boundaryName = AUDIO_BOUNDARY_NAME;
								}

								// Any path other than the eight service names is served as an
								// asset named by the path without its leading '/', and then the
								// connection closes.
								if ((serviceName.equalsIgnoreCase(AUDIO_SERVICE_NAME) == false) &&
									(serviceName.equalsIgnoreCase(PCM_SERVICE_NAME) == false) &&
									(serviceName.equalsIgnoreCase(VIDEO_SERVICE_NAME) == false) &&
									(serviceName.equalsIgnoreCase(IMAGE_SERVICE_NAME) == false) &&
									(serviceName.equalsIgnoreCase(SERVER_SERVICE_NAME) == false) &&
									(serviceName.equalsIgnoreCase(ETC_SERVICE_NAME) == false) &&
									(serviceName.equalsIgnoreCase(BROWSER_SERVICE_NAME) == false) &&
									(serviceName.equalsIgnoreCase(SPEAKER_SERVICE_NAME) == false)) {
									getResource(actionName, request);
									stop(false);
									break;
								}

								// 이미지 한장 가져오기
								if (IMAGE_SERVICE_NAME.equals(serviceName)) {
									imageService(request);
									continue;
								}
								// WAV(선형 PCM 음성)
								if (PCM_SERVICE_NAME.equals(serviceName)) {
									pcmService(request);
								}

								if (BROWSER_SERVICE_NAME.equals(serviceName)) {
									browserService(request);
									stop(false);
									break;
								}
								else if (ETC_SERVICE_NAME.equals(serviceName)) {
									if (processService(request)) {
										stop(false);
										break;
									}
								}
								else if (SPEAKER_SERVICE_NAME.equals(serviceName)) {
									if (speakerService(request)) {
										stop(false);
										break;
									}
								}
								else {
									// iPhone 클라이언트는 ipcamvision:// 스킴으로 리다이렉트합니다.
									if ((boundaryName != null) && (userAgent.contains("iPhone"))) {
										// Only VIDEO and AUDIO requests have a boundary, so only
										// they are redirected. The new location keeps the same
										// host, port and path under the ipcamvision scheme.
										String http301Header = HTTP301_HEADER.replaceAll("__LOCATION_URL__", String.format("ipcamvision://%s:%s%s", host, port, actionName));
										dos.write(http301Header.getBytes());
										stop(false);
										break;
									}

									if (boundaryName != null) {
										// The multipart header must go out before the client is
										// registered, so that no frame part reaches the socket
										// ahead of it.
										dos.write(MULTIPART_HEADER.replaceAll("__BOUNDARY_NAME__", boundaryName).getBytes());
									}

									// While an MP4 recording runs, a new video client at once gets
									// the stored jpegResponseBytes image twice.
									if ((AVRecorder.isRecording()) && (AVRecorder.getFormat() == AVRecorder.FORMAT.MP4) && (VIDEO_SERVICE_NAME.equals(serviceName))) {
										nowRecording();
									}

									// This call adds the client to its stream list. From here on,
									// Server.sendVideoData, sendAudioData or sendPCMData write to
									// it.
									sessionListener.onSessionStart(this, serviceName);
								}
							}
						}
					}
				}
			}
			catch (Exception e) {
				// Any exception, a read timeout or a closed socket included, stops the client
				// immediately, which also removes it from the server's lists.
				e.printStackTrace();
				stop(true);
			}
		}

		// ----------------------------------------
		// 1:1 로 통신하는 데이터를 전송합니다.
		// ----------------------------------------
		public void sendData(byte [] bBuffer) throws Exception {
			// Called from the capture threads through Server.sendData. An exception here makes the
			// server stop this client and drop it.
			dos.write(bBuffer, 0, bBuffer.length);
		}
		public void sendData(byte [] bBuffer, int nOffset, int nLength) throws Exception {
			dos.write(bBuffer, nOffset, nLength);
		}

		// ========================================
		// * Private Methods
		// ========================================
		private void nowRecording() throws Exception {
			// Writes jpegResponseSize bytes of jpegResponseBytes as two complete multipart parts,
			// the same pair that startRecording broadcasts.
			byte[] multipartBody = MULTIPART_BODY
				.replaceAll("__BOUNDARY_NAME__", VIDEO_BOUNDARY_NAME)
				.replaceAll("__CONTENT_TYPE__", "image/jpeg")
				.replaceAll("__CONTENT_LENGTH__", Integer.toString(jpegResponseSize))
				.getBytes();

			for (int i = 0; i < 2; i++) {
				dos.write(multipartBody, 0, multipartBody.length);
				dos.write(jpegResponseBytes, 0, jpegResponseSize);
			}
		}

		// ----------------------------------------
		// Service 별 Callback Method
		// ----------------------------------------
		private void imageService(HashMap<String, Object> request) throws Exception {
			// Sends the latest frame as one keep-alive response. Before the first frame exists
			// nothing is written, and the client just waits for its next request.
			if (jpegResponseBytes != null) {
				sendData(GENERAL_KEEPALIVE_HEADER
					.replaceAll("__CONTENT_TYPE__", "image/jpeg")
					.replaceAll("__CONTENT_LENGTH__", Integer.toString(jpegResponseSize))
					.getBytes());
				sendData(jpegResponseBytes, 0, jpegResponseSize);
			}
			socket.setSoTimeout(RESPONSE_TIMEOUT * 6);
		}
		private void pcmService(HashMap<String, Object> request) throws Exception {
			dos.write(AUDIO_HEADER.getBytes());
			dos.write(WAVE_HEADER);
		}
		private boolean processService(HashMap<String, Object> request) {
			boolean z = false;

			try {
				// The body is URL-decoded as UTF-8 and everything before "<?xml" is dropped, so a
				// form body like "data=<?xml ..." still parses. A body without "<?xml" gives index
				// -1, substring throws, and the method returns false.
				String httpBodyString = URLDecoder.decode(new String((byte [])request.get("BodyBuffer")), "UTF-8");
				httpBodyString = httpBodyString.substring(httpBodyString.indexOf("<?xml"));

				StringReader stringReader = new StringReader(httpBodyString);
				SAXReader reader = createSAXReader();
				Document document = reader.read(stringReader);
				String serviceName = ((Element)document.selectSingleNode("/service")).attribute("name").getStringValue();
				// valueOf throws for an unknown name, so that case also ends in the catch and
				// returns false.
				SERVICE service = SERVICE.valueOf(serviceName);

				if (service == null) {
					z = false;
				}
				else {
					Element serviceElement = (Element)document.selectSingleNode("/service");
					// A true result means the handler answered and run closes the connection.
					// RECORDING_ITEM_DATA returns false, so its connection stays open for further
					// blocks.
					if (service == SERVICE.REGIST_DEVICE)
						z = registDevice(serviceElement);
					else if (service == SERVICE.UNREGIST_DEVICE)
						z = unregistDevice(serviceElement);
					else if (service == SERVICE.RECORDING_FILES)
						z = recordingFiles(serviceElement);
					else if (service == SERVICE.RECORDING_ITEM_DATA)
						z = recordingItemData(serviceElement);
					else if (service == SERVICE.RECORDING_ITEM_PROFILE)
						z = recordingItemProfile(serviceElement);
					else if (service == SERVICE.CONTROL)
						z = control(serviceElement);
					else
						z = true;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				z = false;
			}
			return z;
		}
		private void browserService(HashMap<String, Object> request) throws Exception {
			byte [] responseMessage = (new String(Util.getAsset(getContext(), "browser.html")))
				.replaceAll("__WEBCAM_URL__", server.getWebCamURI().replaceAll("webcam", "http"))
				.getBytes();
			byte[] sndData = GENERAL_HEADER
				.replaceAll("__CONTENT_TYPE__", "text/html")
				.replaceAll("__CONTENT_LENGTH__", Integer.toString(responseMessage.length))
				.getBytes();
			dos.write(sndData);
			dos.write(responseMessage);
		}
		/**
		 * Answers with an empty 200, raises the read timeout to 30 s and switches the connection
		 * to raw upload mode. Returning false keeps run's loop going, so the next pass calls the
		 * stream overload below.
		 */
		private boolean speakerService(HashMap<String, Object> request) throws Exception {
			byte[] sndData = GENERAL_HEADER
				.replaceAll("__CONTENT_TYPE__", "text/html")
				.replaceAll("__CONTENT_LENGTH__", Integer.toString(0))
				.getBytes();
			dos.write(sndData);
			socket.setSoTimeout(RESPONSE_TIMEOUT * 6);
			isSpeakerServiceClient = true;
			return false;
		}
		/**
		 * A read waits up to the 30 s timeout. At end of stream it returns -1, which becomes an
		 * IOException, and run's catch then stops the client. Data that arrives while audioPlayer
		 * is null is dropped.
		 */
		private void speakerService(DataInputStream dis, DataOutputStream dos) throws Exception {
			if (isSpeakerServiceClient == false) {
				dos.write(HTTP401_HEADER.getBytes());
				stop(false);
			}
			else {
				int dataSize = dis.read(speakerServiceBuffer);
				if (dataSize <= 0) throw new IOException();
				if (audioPlayer != null) {
					audioPlayer.addVoiceData(speakerServiceBuffer, 0, dataSize);
				}
			}
		}
		private void getResource(String actionName, HashMap<String, Object> request) throws Exception {
			// The asset name is the request path minus its first character. The reply is always
			// labelled text/html, whatever the file holds.
			byte [] responseMessage = Util.getAsset(getContext(), actionName.substring(1));
			byte[] sndData = GENERAL_HEADER
				.replaceAll("__CONTENT_TYPE__", "text/html")
				.replaceAll("__CONTENT_LENGTH__", Integer.toString(responseMessage.length))
				.getBytes();
			dos.write(sndData);
			dos.write(responseMessage);
		}
		/**
		 * Reads the device's uuid, type and registrationID from the request. It updates the
		 * matching device in place or appends a new one, stores the whole list as DEVICELIST_XML,
		 * and replies with this host's device ID, port, local IP, FindIP.findIP value and stored
		 * GCM_REGISTRATION_ID.
		 */
		private boolean registDevice(Element serviceElement) throws Exception {
			String uuid = ((Element)serviceElement.selectSingleNode("device")).attribute("id").getStringValue();
			String type = ((Element)serviceElement.selectSingleNode("device/type")).getStringValue();
			String registrationID = ((Element)serviceElement.selectSingleNode("device/registrationID")).getStringValue();
			// A type name outside Device.TYPE makes valueOf throw, which processService turns into
			// false.
			Device.TYPE deviceType = Device.TYPE.valueOf(type);
			boolean z = false;

			if (deviceType == null) {
				z = false;
			}
			else {
				Device registDevice = new Device(uuid, deviceType, registrationID, System.currentTimeMillis());

				// contains and indexOf use Device.equals, which compares the uuid ignoring case.
				// Re-registering the same uuid, even in other letter case, refreshes the existing
				// entry instead of adding a second one.
				if (deviceList.contains(registDevice)) {
					registDevice = deviceList.get(deviceList.indexOf(registDevice));
					registDevice.setType(deviceType);
					registDevice.setRegistrationID(registrationID);
					registDevice.setRegistTime(System.currentTimeMillis());
				}
				else {
					deviceList.add(registDevice);
				}

				String text = Device.toXML(deviceList);
				// commit writes synchronously, so the stored list matches deviceList before the
				// reply is sent.
				SharedPreferences pref = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("DEVICELIST_XML", text);
				editor.commit();

				String serverRegistrationID = pref.getString("GCM_REGISTRATION_ID", "");
				byte [] responseMessage = REGIST_DEVICE_RESPONSE_XML
					.replaceAll("__SERVICE_NAME__", "REGIST_DEVICE")
					.replaceAll("__DEVICE_ID__", registDevice.getUUID())
					.replaceAll("__DEVICE_TYPE__", registDevice.getType().toString())
					.replaceAll("__REGISTRATION_ID__", registDevice.getRegistrationID())
					.replaceAll("__HOST_UUID__", Util.getDeviceID(getContext()))
					.replaceAll("__PORT_NUMBER__", Integer.toString(server.getLocalPort()))
					.replaceAll("__PRIVATE_IP__", Util.getLocalIPAddress(getContext()))
					.replaceAll("__PUBLIC_IP__", FindIP.findIP())
					.replaceAll("__SERVER_REGISTRATION_ID__", serverRegistrationID)
					.getBytes();
				byte[] sndData = GENERAL_HEADER
					.replaceAll("__CONTENT_TYPE__", "text/xml")
					.replaceAll("__CONTENT_LENGTH__", Integer.toString(responseMessage.length))
					.getBytes();
				dos.write(sndData);
				dos.write(responseMessage);

				z = true;
			}

			return z;
		}
		private boolean unregistDevice(Element serviceElement) throws Exception {
			String uuid = ((Element)serviceElement.selectSingleNode("device")).attribute("id").getStringValue();
			// Only the uuid of this lookup key matters for matching. When no device matches, the
			// reply echoes this key, with type UNKNOWN and an empty registration ID, and still
			// returns true.
			Device unregistDevice = new Device(uuid, Device.TYPE.UNKNOWN, "", System.currentTimeMillis());

			if (deviceList.contains(unregistDevice)) {
				unregistDevice = deviceList.get(deviceList.indexOf(unregistDevice));
				deviceList.remove(unregistDevice);
			}

			String text = Device.toXML(deviceList);
			SharedPreferences pref = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("DEVICELIST_XML", text);
			editor.commit();
			String serverRegistrationID = pref.getString("GCM_REGISTRATION_ID", "");
			byte [] responseMessage = REGIST_DEVICE_RESPONSE_XML
				.replaceAll("__SERVICE_NAME__", "UNREGIST_DEVICE")
				.replaceAll("__DEVICE_ID__", unregistDevice.getUUID())
				.replaceAll("__DEVICE_TYPE__", unregistDevice.getType().toString())
				.replaceAll("__REGISTRATION_ID__", unregistDevice.getRegistrationID())
				.replaceAll("__HOST_UUID__", Util.getDeviceID(getContext()))
				.replaceAll("__PORT_NUMBER__", Integer.toString(server.getLocalPort()))
				.replaceAll("__PRIVATE_IP__", Util.getLocalIPAddress(getContext()))
				.replaceAll("__PUBLIC_IP__", FindIP.findIP())
				.replaceAll("__SERVER_REGISTRATION_ID__", serverRegistrationID)
				.getBytes();
			byte[] sndData = GENERAL_HEADER
				.replaceAll("__CONTENT_TYPE__", "text/xml")
				.replaceAll("__CONTENT_LENGTH__", Integer.toString(responseMessage.length))
				.getBytes();
			dos.write(sndData);
			dos.write(responseMessage);

			return true;
		}
		private boolean recordingFiles(Element serviceElement) throws Exception {
			// Recordings live in the app's folder under external storage, at
			// Android/data/<package>. If it does not exist, listFiles returns null, the loop
			// throws, and processService answers false.
			String recordingPath = String.format("%s/Android/data/%s",
				Environment.getExternalStorageDirectory(), getContext().getPackageName());
			File[] listFiles = new File(recordingPath).listFiles();
			// Sorting by absolute path puts the timestamp-named entries in ascending name order.
			SortedMap<String, String> sortedMap = new TreeMap<String, String>();
			for (File file : listFiles) {
				sortedMap.put(file.getAbsolutePath(), file.getAbsolutePath());
			}
			listFiles = new File[sortedMap.size()];
			int listIndex = 0;
			for (String key : sortedMap.keySet()) {
				listFiles[listIndex++] = new File(key);
			}
			// Only the entry whose path equals AVRecorder's current recording path is reported as
			// RECORDING; all others are FINISHED.
			String recordingFullPath = AVRecorder.isRecording() ? AVRecorder.getRecordingPath() : null;
			StringBuffer recordingRecordingFilesXML = new StringBuffer();
			for (File file : listFiles) {
				String absolutePath = file.getAbsolutePath();
				String fileName = file.getName();

				// Entries with names shorter than 29 characters are skipped, which also keeps
				// RecordingItem's 14-character date parse in range.
				if (fileName.length() >= 29) {
					RecordingItem recordingItem = new RecordingItem(absolutePath, fileName);

					recordingRecordingFilesXML.append(
						RECORDING_FILES_ITEM_XML
						.replaceAll("__RECORDING_NAME__", fileName)
						.replaceAll("__RECORDING_STATUS__", (absolutePath.equals(recordingFullPath)) ? "RECORDING" : "FINISHED")
						.replaceAll("__RECORDING_THUMBNAIL__", URLEncoder.encode(recordingItem.getThumbnailURI(), "UTF-8"))
						.replaceAll("__RECORDING_DATE__", recordingItem.getRecordingDate())
						.replaceAll("__RECORDING_SIZE__", Long.toString(recordingItem.getRecordingSize()))
						.replaceAll("__RECORDING_TIME__", Long.toString(recordingItem.getRecordingTime()))
						.replaceAll("__RECORDING_TIMESTRING__", recordingItem.getRecordingTimeString())
						.replaceAll("__RECORDING_TYPE__", recordingItem.getRecordingType().toString())
						.replaceAll("__RECORDING_FORMAT__", recordingItem.getRecordingFormat().toString())
						.replaceAll("__RECORDING_URI__", URLEncoder.encode(recordingItem.getRecordingURI(), "UTF-8")));
				}
			}

			byte [] responseMessage = RECORDING_FILES_RESPONSE_XML
				.replaceAll("__SERVICE_NAME__", "RECORDING_FILES")
				.replaceAll("__RECORDING_FILES_XML__", recordingRecordingFilesXML.toString())
				.getBytes();
			byte[] sndData = GENERAL_HEADER
				.replaceAll("__CONTENT_TYPE__", "text/xml")
				.replaceAll("__CONTENT_LENGTH__", Integer.toString(responseMessage.length))
				.getBytes();
			dos.write(sndData);
			dos.write(responseMessage);

			return true;
		}
		private boolean recordingItemData(Element serviceElement) throws Exception {
			// The id names the recording folder. Type AUDIO selects audio.g711 and any other type
			// video.mjpeg, and offset and length pick the bytes. The method always returns false,
			// so the connection stays open for the next block; when the path check or a read
			// fails, nothing is written.
			String mediaID = ((Element)serviceElement.selectSingleNode("recordingItem")).attribute("id").getStringValue();
			AVPlayer.Playback.TYPE avType = AVPlayer.Playback.TYPE.valueOf(((Element)serviceElement.selectSingleNode("recordingItem")).attribute("type").getStringValue());
			int offset = Integer.parseInt(((Element)serviceElement.selectSingleNode("recordingItem")).attribute("offset").getStringValue());
			int length = Integer.parseInt(((Element)serviceElement.selectSingleNode("recordingItem")).attribute("length").getStringValue());
			String fileName = null;

			if (avType == AVPlayer.Playback.TYPE.AUDIO)
				fileName = "audio.g711";
			else
				fileName = "video.mjpeg";
			String recordingItemPath = String.format("%s/Android/data/%s/%s/%s",
				Environment.getExternalStorageDirectory(), getContext().getPackageName(), mediaID, fileName);
			File recordingItem = new File(recordingItemPath);

			FileInputStream fis = null;
			try {
				// isRecordingFile compares canonical paths, so an id containing ".." that leads
				// outside the recordings folder is refused.
				if (isRecordingFile(recordingItem) == false) {
					throw new IOException(recordingItemPath);
				}
				fis = new FileInputStream(recordingItem);

				byte [] buffer = new byte[length];

				fis.skip(offset);
				fis.read(buffer, 0, buffer.length);
				dos.write(GENERAL_KEEPALIVE_HEADER
					.replaceAll("__CONTENT_TYPE__", "application/octet-stream")
					.replaceAll("__CONTENT_LENGTH__", Integer.toString(buffer.length))
					.getBytes());
				dos.write(buffer);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					fis.close();
				}
				catch (Exception e) {
				}
			}
			return false;
		}
		private boolean recordingItemProfile(Element serviceElement) throws Exception {
			// Builds one <blockProfile> per AVPlayer.makeProfile entry, each giving recording
			// time, playing time, offset and length.
			String mediaID = ((Element)serviceElement.selectSingleNode("recordingItem")).attribute("id").getStringValue();
			AVPlayer.Playback.TYPE avType = AVPlayer.Playback.TYPE.valueOf(((Element)serviceElement.selectSingleNode("recordingItem")).attribute("type").getStringValue());
			String fileName = null;

			if (avType == AVPlayer.Playback.TYPE.AUDIO)
				fileName = "audio.g711";
			else
				fileName = "video.mjpeg";
			String recordingItemPath = String.format("%s/Android/data/%s/%s/%s",
				Environment.getExternalStorageDirectory(), getContext().getPackageName(), mediaID, fileName);
			File recordingItem = new File(recordingItemPath);
			if (isRecordingFile(recordingItem) == false) {
				throw new IOException(recordingItemPath);
			}
			ArrayList<AVPlayer.BlockProfile> blockProfile = AVPlayer.makeProfile(recordingItem);
			StringBuffer blockProfileXML = new StringBuffer();
			for (AVPlayer.BlockProfile profile : blockProfile) {
				blockProfileXML.append(
					String.format(
						RECORDING_ITEM_PROFILE_XML,
						profile.getRecordingTime(), profile.getPlayingTime(), profile.getOffset(), profile.getLength()));
			}

			byte [] responseMessage = RECORDING_ITEM_PROFILE_RESPONSE_XML
				.replaceAll("__SERVICE_NAME__", "RECORDING_ITEM_PROFILE")
				.replace("__MEDIA_ID__", mediaID)
				.replace("__AVTYPE__", avType.toString())
				.replaceAll("__PROFILE_XML__", blockProfileXML.toString())
				.getBytes();
			byte[] sndData = GENERAL_HEADER
				.replaceAll("__CONTENT_TYPE__", "text/xml")
				.replaceAll("__CONTENT_LENGTH__", Integer.toString(responseMessage.length))
				.getBytes();
			dos.write(sndData);
			dos.write(responseMessage);

			return true;
		}
		private boolean control(Element serviceElement) throws Exception {
			// A command id outside CONTROL makes valueOf throw before any reply is written. Every
			// recognised command answers success, except CAMERA_CHANGE during an MP4 recording,
			// which answers fail with a message.
			String commandID = ((Element)serviceElement.selectSingleNode("command")).attribute("id").getStringValue();
			CONTROL control = CONTROL.valueOf(commandID);
			String result = "success";
			String message = "";

			if (control == CONTROL.FOCUSING) {
				// Starts one focus pass and passes no callback for its completion.
				camera.autoFocus(null);
			}
			else if (control == CONTROL.CAMERA_CHANGE) {
				boolean changeResult = changeCamera();

				if (changeResult == false) {
					result = "fail";
					message = "can not change the camera while MP4 recording.";
				}
			}
			else if (control == CONTROL.TOGGLE_FLASH) {
				toggleFlash();
			}
			else if (control == CONTROL.ZOOM_IN) {
				zoomInOut(true);
			}
			else if (control == CONTROL.ZOOM_OUT) {
				zoomInOut(false);
			}

			byte [] responseMessage = CONTROL_RESPONSE_XML
				.replaceAll("__SERVICE_NAME__", "CONTROL")
				.replaceAll("__COMMAND_ID__", control.toString())
				.replaceAll("__RESULT__", result)
				.replaceAll("__MESSAGE__", message)
				.getBytes();
			byte[] sndData = GENERAL_HEADER
				.replaceAll("__CONTENT_TYPE__", "text/xml")
				.replaceAll("__CONTENT_LENGTH__", Integer.toString(responseMessage.length))
				.getBytes();
			dos.write(sndData);
			dos.write(responseMessage);

			return true;
		}
		private boolean resourceDownload(String filePath, HashMap<String, Object> request) throws Exception {
			// The extension is the text after the last '.', lower-cased, so "clip.MP4" looks up
			// "mp4". A path with no dot uses the whole path as the key, which falls back to
			// application/octet-stream.
			String extension = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
			String mimeType = server.mimeTypeMap.get(extension);
			if (mimeType == null) {
				mimeType = "application/octet-stream";
			}

			File resourceFile = new File(filePath);

			// The file must exist, and its canonical path must lie inside the recordings folder.
			// Otherwise a 404 is sent, the connection is closed, and true is returned.
			if (resourceFile.exists() == false || isRecordingFile(resourceFile) == false) {
				dos.write("HTTP/1.1 404 Not Found\r\nServer: SmartWebCam\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
				stop(false);
				return true;
			}

			Header headerRange = (Header)request.get("Range");

			// Without a Range header the whole file goes out under 200, with Accept-Ranges telling
			// the client that partial requests are possible.
			if (headerRange == null) {
				String responseHeader = "HTTP/1.1 200 OK\r\nServer: SmartWebCam\r\nConnection: Keep-Alive\r\nAccept-Ranges: bytes\r\nContent-Type: __CONTENT_TYPE__\r\nContent-Length: __CONTENT_LENGTH__\r\n\r\n"
					.replaceAll("__CONTENT_TYPE__", mimeType)
					.replaceAll("__CONTENT_LENGTH__", Long.toString(resourceFile.length()));
				dos.write(responseHeader.getBytes());

				RandomAccessFile fis = new RandomAccessFile(resourceFile, "r");
				byte [] buffer = new byte[8192];
				int len = 0;

				fis.seek(0);
				while ((len = fis.read(buffer, 0, buffer.length)) > 0) {
					dos.write(buffer, 0, len);
				}
				fis.close();
			}
			else {
				// For "bytes=100-199" on a 1000-byte file, offset is 100, end 199 and length 100,
				// and Content-Range reads "bytes 100-199/1000". "bytes=500-" splits to one value,
				// so end becomes 999 and length 500. "bytes=-500" gives offset 0 and end 500.
				String[] rangeValues = headerRange.getValue().trim().split("=")[1].split("-");

				int offset = (rangeValues.length >= 1 && "".equals(rangeValues[0]) == false) ? Integer.parseInt(rangeValues[0]) : 0;
				int end = (rangeValues.length < 2) ? ((int)resourceFile.length() - 1) : Integer.parseInt(rangeValues[1]);
				int length = end - offset + 1;
				String responseHeader = "HTTP/1.1 206 Partial Content\r\nServer: SmartWebCam\r\nConnection: Keep-Alive\r\nAccept-Ranges: bytes\r\nContent-Range: __CONTENT_RANGE__\r\nContent-Type: __CONTENT_TYPE__\r\nContent-Length: __CONTENT_LENGTH__\r\n\r\n"
					.replaceAll("__CONTENT_RANGE__", "bytes " + offset + "-" + end + "/" + resourceFile.length())
					.replaceAll("__CONTENT_TYPE__", mimeType)
					.replaceAll("__CONTENT_LENGTH__", Integer.toString(length));
				dos.write(responseHeader.getBytes());

				RandomAccessFile fis = new RandomAccessFile(resourceFile, "r");
				byte [] buffer = new byte[8192];
				int len = 0;

				fis.seek(offset);
				// Each read asks for at most the bytes still owed. Once length reaches 0 the read
				// returns 0 and the loop ends, even if the file continues.
				while ((len = fis.read(buffer, 0, Math.min(length, buffer.length))) > 0) {
					dos.write(buffer, 0, len);
					length -= len;
				}
				fis.close();
			}

			return false;
		}
		private boolean thumbnailDownload(String thumbnailPath, HashMap<String, Object> request) throws Exception {
			// A path outside the recordings folder, or one the platform cannot thumbnail, ends in
			// a 404. The method always returns true, so run closes the connection.
			Bitmap thumbnail = isRecordingFile(new File(thumbnailPath)) ? ThumbnailUtils.createVideoThumbnail(thumbnailPath, MediaStore.Video.Thumbnails.MICRO_KIND) : null;
			FastByteArrayOutputStream jpegOut = new FastByteArrayOutputStream(1024 * 20);
			boolean responseSend = false;

			if (thumbnail != null) {
				responseSend = thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, jpegOut);
			}
			if (thumbnail != null && responseSend) {
				dos.write(GENERAL_HEADER
					.replaceAll("__CONTENT_TYPE__", "image/jpeg")
					.replaceAll("__CONTENT_LENGTH__", Integer.toString(jpegOut.getSize()))
					.getBytes());
				dos.write(jpegOut.getByteArray(), 0, jpegOut.getSize());
			}
			else {
				dos.write("HTTP/1.1 404 Not Found\r\nServer: SmartWebCam\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
			}

			return true;
		}
		private boolean isRecordingFile(File file) throws IOException {
			// Both paths are made canonical, and the target must start with the base plus a
			// separator. The base folder itself and a sibling folder whose name merely begins with
			// the base name therefore do not count.
			String basePath = new File(String.format("%s/Android/data/%s",
				Environment.getExternalStorageDirectory(), getContext().getPackageName())).getCanonicalPath();
			String targetPath = file.getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		}
	};
	/**
	 * The embedded HTTP server. run binds the port, announces the server URI over UDP and starts
	 * one Client per accepted socket. The clients report through clientSessionListener, which
	 * files them into the per-stream lists that the send methods broadcast to.
	 */
	public class Server implements Runnable {

		// ========================================
		// * Instance Variables
		// ========================================
		private int portNumber;
		private String authID;
		private String authPassword;
		/**
		 * volatile because the accept thread, the broadcast thread and stop on the caller's thread
		 * all read or swap this reference.
		 */
		private volatile ServerSocket serverSocket;
		private boolean isStartServer = false;
		/**
		 * Copy-on-write lists allow the capture threads to iterate for broadcasts while client
		 * threads add and remove entries.
		 */
		private List<Client> audioClient = new CopyOnWriteArrayList<Client>();
		private List<Client> pcmClient = new CopyOnWriteArrayList<Client>();
		private List<Client> videoClient = new CopyOnWriteArrayList<Client>();
		/**
		 * Holds every connected client, including non-stream ones such as IMAGE or SPEAKER, so
		 * that stop can close them all.
		 */
		private List<Client> allClient = new CopyOnWriteArrayList<Client>();
		/**
		 * Maps a lower-case extension to a MIME type. start fills it and resourceDownload reads
		 * it.
		 */
		private HashMap<String, String> mimeTypeMap = new HashMap<String, String>();

		// ----------------------------------------
		// 세션 이벤트 리스너
		// ----------------------------------------
		private SessionListener sessionListener;
		private SessionListener clientSessionListener = new SessionListener() {
			@Override
			public void onSessionStart(Object sender, String type) {
				// Client.start calls this with a null type, which files the client in allClient
				// only. The later call with a service name also adds it to the matching stream
				// list. Types other than /AUDIO, /PCM and /VIDEO go to allClient only.
				allClient.add((Client)sender);
				List<Client> list = 
					"/AUDIO".equalsIgnoreCase(type) ? audioClient :
					"/PCM".equalsIgnoreCase(type) ? pcmClient :
					"/VIDEO".equalsIgnoreCase(type) ? videoClient :
					null;
				if (list != null) {
					try {
						list.add((Client)sender);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (sessionListener != null) {
					sessionListener.onSessionStart(Server.this, type);
				}
			}
			@Override
			public void onSessionEnd(Object sender, String type) {
				// Removes the sender from every list whatever the type, so one end event fully
				// unregisters a client.
				try {
					audioClient.remove(sender);
				}
				catch (Exception e) {
				}
				try {
					pcmClient.remove(sender);
				}
				catch (Exception e) {
				}
				try {
					videoClient.remove(sender);
				}
				catch (Exception e) {
				}
				try {
					allClient.remove(sender);
				}
				catch (Exception e) {
				}
				if (sessionListener != null) {
					sessionListener.onSessionEnd(Server.this, type);
				}
			}
			@Override
			public void onSessionError(Object sender, String type, String errorText) {
				if (sessionListener != null) {
					sessionListener.onSessionError(Server.this, type, errorText);
				}
			}
			@Override
			public void onSessionUploadData(Object sender, String type) {
			}
		};

		// ----------------------------------------
		// Setting Event Listener
		// ----------------------------------------
		public void setSessionListener(SessionListener listener) {
			sessionListener = listener;
		}

		// ----------------------------------------
		// Get Method
		// ----------------------------------------
		public String getWebCamURI() throws Exception {
			return String.format("webcam://%s:%d", Util.getLocalIPAddress(getContext()), getLocalPort());
		}
		public int getLocalPort() {
			return serverSocket != null ? serverSocket.getLocalPort() : -1;
		}
		public int getClientCount() {
			// Counts only streaming clients: AUDIO, PCM and VIDEO. Image, speaker and control
			// connections are not included.
			return audioClient.size() + pcmClient.size() + videoClient.size();
		}
		public int getPrivateClientCount() {
			int clientCount = 0;
			for (Client client : audioClient) {
				clientCount += client.isLocalClient() ? 1 : 0;
			}
			for (Client client : pcmClient) {
				clientCount += client.isLocalClient() ? 1 : 0;
			}
			for (Client client : videoClient) {
				clientCount += client.isLocalClient() ? 1 : 0;
			}
			return clientCount;
		}
		public int getPublicClientCount() {
			int clientCount = 0;
			for (Client client : audioClient) {
				clientCount += client.isLocalClient() ? 0 : 1;
			}
			for (Client client : pcmClient) {
				clientCount += client.isLocalClient() ? 0 : 1;
			}
			for (Client client : videoClient) {
				clientCount += client.isLocalClient() ? 0 : 1;
			}
			return clientCount;
		}

		// ----------------------------------------
		// Thread 를 시작하는 메소드입니다. (RUN!)
		// ----------------------------------------
		public void start(Context context, String authID, String authPassword, int portNumber) {
			// mimetype.xml is read as /mime-type/mime-mapping entries with <extension> and
			// <mime-type> children. If loading fails the map stays empty, and every download is
			// sent as application/octet-stream.
			mimeTypeMap.clear();
			try {
				byte [] mimeTypes = Util.getAsset(context, "mimetype.xml");
				SAXReader reader = new SAXReader();
				List<Element> mappingList = reader.read(new ByteArrayInputStream(mimeTypes, 0, mimeTypes.length)).selectNodes("/mime-type/mime-mapping");
				for (Element mappingItem : mappingList) {
					String extension = mappingItem.selectSingleNode("extension").getStringValue();
					String mimeType = mappingItem.selectSingleNode("mime-type").getStringValue();
					mimeTypeMap.put(extension, mimeType);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			this.authID = authID;
			this.authPassword = authPassword;
			this.portNumber = portNumber;
			// Stopping first closes any previous listening socket and clients before the new
			// accept thread binds the port.
			stop();
			(new Thread(this)).start();
		}

		// ----------------------------------------
		// Thread 를 종료하는메소드입니다. (STOP!)
		// ----------------------------------------
		public void stop() {
			try {
				// Each list is walked in its own try. Every stop fires onSessionEnd, which removes
				// the client from the lists during the walk; the copy-on-write iteration tolerates
				// that.
				for (Client client : audioClient) {
					client.stop(true);
				}
			}
			catch (Exception e) {
			}
			audioClient.clear();
			try {
				for (Client client : pcmClient) {
					client.stop(true);
				}
			}
			catch (Exception e) {
			}
			pcmClient.clear();
			try {
				for (Client client : videoClient) {
					client.stop(true);
				}
			}
			catch (Exception e) {
			}
			videoClient.clear();
			try {
				for (Client client : allClient) {
					client.stop(true);
				}
			}
			catch (Exception e) {
			}
			allClient.clear();

			// The SERVER end event is sent only when a socket was actually open, so repeated stops
			// report once.
			if (sessionListener != null && serverSocket != null) {
				sessionListener.onSessionEnd(this, SERVER_SERVICE_NAME);
			}

			// The field is cleared before the close, so the accept thread that the close ends does not stop a restarted server.
			ServerSocket stoppedServerSocket = serverSocket;
			serverSocket = null;
			try {
				stoppedServerSocket.close();
			}
			catch (Exception e) {
			}
			isStartServer = false;
		}

		// ----------------------------------------
		// Server 에서 Thread 로 구현되는 실제 Logic 입니다.
		// ----------------------------------------
		@Override
		public void run() {
			ServerSocket thisServerSocket = null;
			try {
				serverSocket = thisServerSocket = new ServerSocket();
				// Address reuse is set before bind, where it takes effect, so a restart can rebind
				// a port that was just closed.
				serverSocket.setReuseAddress(true);
				serverSocket.bind(new InetSocketAddress(portNumber));
				isStartServer = true;

				if (sessionListener != null) {
					sessionListener.onSessionStart(this, SERVER_SERVICE_NAME);
				}

				// 1초마다 웹캠 주소를 UDP 로 브로드캐스트합니다. (주소: prefs BROADCAST_ADDRESS)
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Sends the server URI once per second to UDP port 7999 at the address
							// stored in the BROADCAST_ADDRESS preference. The packet is built
							// once, so its text stays as it was when the thread began, and the
							// loop ends when stop clears isStartServer.
							InetAddress broadcastAddr = InetAddress.getByName(getContext().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("BROADCAST_ADDRESS", "255.255.255.255"));
							DatagramSocket udpSocket = new DatagramSocket();
							byte[] sndData = getWebCamURI().getBytes();
							DatagramPacket udpPacket = new DatagramPacket(sndData, sndData.length, broadcastAddr, 7999);
							while (isStartServer) {
								Thread.sleep(1000);
								if (getLocalPort() >= 0) {
									udpSocket.send(udpPacket);
								}
							}
							udpSocket.close();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					};
				}).start();

				while (isStartServer) {
					// accept blocks here. When stop closes the socket, accept throws and control
					// moves to the catch below.
					Socket socket = serverSocket.accept();
					// Linger 0 makes close reset the connection at once, which is why
					// Client.stop(false) pauses before closing. The buffer sizes are 102400 bytes
					// for sending and 8192 for receiving.
					socket.setSoLinger(true, 0);
					socket.setTcpNoDelay(true);
					socket.setSendBufferSize(10240 * 10);
					socket.setReceiveBufferSize(1024 * 8);
					socket.setTrafficClass(0x08);

					// Every connection gets its own Client with its own thread. The listener
					// passed in ties the client's start and end events to this server's lists.
					Client client = new Client(clientSessionListener);
					client.start(socket, authID, authPassword);
				}
			}
			catch (Exception e) {
				if (sessionListener != null) {
					sessionListener.onSessionError(this, SERVER_SERVICE_NAME, e.getMessage());
				}
				e.printStackTrace();
				// After a restart the server socket is another one, which this old thread leaves open.
				if (serverSocket == thisServerSocket) {
					stop();
				}
			}
		}

		// ----------------------------------------
		// 1:1 로 통신하는 데이터를 전송합니다.
		// ----------------------------------------
		public void sendData(Client client, byte [] bBuffer, int nOffset, int nLength) throws Exception {
			client.sendData(bBuffer, nOffset, nLength);
		}

		// ----------------------------------------
		// 1:N 으로 통신하는 데이터를 전송합니다.
		// ----------------------------------------
		public void sendAudioData(byte [] bBuffer, int nOffset, int nLength) {
			// Clients whose write throws are stopped and collected, then removed together after
			// the walk. Writes go to each client in turn on the caller's thread.
			ArrayList<Client> failClient = new ArrayList<Client>();

			try {
				for (Client client : audioClient) {
					try {
						sendData(client, bBuffer, nOffset, nLength);
					}
					catch (Exception e) {
						client.stop(true);
						failClient.add(client);
					}
				}
				audioClient.removeAll(failClient);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void sendPCMData(byte [] bBuffer, int nOffset, int nLength) {
			ArrayList<Client> failClient = new ArrayList<Client>();

			try {
				for (Client client : pcmClient) {
					try {
						sendData(client, bBuffer, nOffset, nLength);
					}
					catch (Exception e) {
						client.stop(true);
						failClient.add(client);
					}
				}
				pcmClient.removeAll(failClient);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void sendVideoData(byte [] bBuffer, int nOffset, int nLength) {
			ArrayList<Client> failClient = new ArrayList<Client>();

			try {
				for (Client client : videoClient) {
					try {
						sendData(client, bBuffer, nOffset, nLength);
					}
					catch (Exception e) {
						client.stop(true);
						failClient.add(client);
					}
				}
				videoClient.removeAll(failClient);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Outside listeners receive the WebCamera or Server as sender and a service name such as
	 * "/VIDEO" or "/SERVER" as type. Within the server, sender is the Client and type may be null.
	 */
	public interface SessionListener {
		void onSessionStart(Object sender, String type);
		void onSessionEnd(Object sender, String type);
		void onSessionError(Object sender, String type, String errorText);
		void onSessionUploadData(Object sender, String type);
	};

	// ========================================
	// * 생성자 & 초기화
	// ========================================
	public WebCamera(Context context) {
		super(context);
		init();
	}
	public WebCamera(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public WebCamera(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	// ========================================
	// * 이벤트리스너 구현
	// ========================================
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Losing the surface releases the camera, and stopPreview also stops any AVRecorder
		// recording.
		stopPreview();
	}

	// ========================================
	// * Instance Variables
	// ========================================
	private String startURI;
	/**
	 * Opened by startPreview and released by stopPreview. The control commands and startRecording
	 * use whatever camera is open at the time.
	 */
	private Camera camera;
	private boolean frontCamera;
	private AudioRecorder audioRecorder;
	private AudioPlayer audioPlayer;
	private Camera.PreviewCallback previewCallback;
	private SessionListener sessionListener;
	
	/**
	 * Created with the view, so getServer works before Start. StartServerMode is what actually
	 * starts it.
	 */
	private final Server server = new Server();
	/**
	 * True only after the relay has accepted the session. The capture callbacks write to the relay
	 * socket only while it is set.
	 */
	private boolean isStartAudioSession;
	private boolean isStartVideoSession;
	private Socket socketForAudioSession;
	private DataInputStream disForAudioSession;
	private DataOutputStream dosForAudioSession;
	private Socket socketForVideoSession;
	private DataInputStream disForVideoSession;
	private DataOutputStream dosForVideoSession;
	/**
	 * Loaded from preferences by Start and changed by registDevice and unregistDevice on client
	 * threads.
	 */
	private final ArrayList<Device> deviceList = new ArrayList<Device>();
	/**
	 * Allocated on first use at 1400 * 4 = 5600 bytes, room for 2800 samples of two bytes each.
	 */
	private byte[] linearPCMEncodeBuffer;
	/**
	 * Holds the latest frame JPEG, or startRecording's placeholder. The array grows but never
	 * shrinks, so jpegResponseSize, not the array length, gives the valid byte count.
	 */
	private byte[] jpegResponseBytes;
	private int jpegResponseSize;

	// ========================================
	// * Initialize
	// ========================================
	public void init() {
		// Push buffers is the surface type for a camera preview. Registering the callback lets
		// surfaceDestroyed release the camera.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		getHolder().addCallback(this);
	}

	// ========================================
	// * Get/Set Method
	// ========================================
	public Server getServer() {
		return server;
	}
	public boolean isFrontCamera() {
		return frontCamera;
	}

	// ========================================
	// * 이벤트 리스너 등록
	// ========================================
	public void setSessionListener(SessionListener listener) {
		// The same listener gets both this view's relay events and the server's events.
		sessionListener = listener;
		server.setSessionListener(listener);
	}
	public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
		this.previewCallback = previewCallback;
	}

	// ----------------------------------------
	// 시작 URI 에 따라 클라이언트 또는 서버 모드로 시작하는 메소드입니다.
	// ----------------------------------------
	public void Start(String startURI) {
		// startURI is kept for startPreview and changeCamera, and its last path segment picks the
		// mode. A URI ending in startServer?port=8080&authID=&authPassword= starts an open server
		// on port 8080. Any other segment starts nothing, and neither mode starts the preview.
		this.startURI = startURI;

		deviceList.clear();

		try {
			// Without a stored list an empty <deviceList/> is parsed. A parse failure leaves
			// deviceList empty.
			String xml = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("DEVICELIST_XML", "<?xml version='1.0' encoding='UTF-8'?><deviceList/>");
			ArrayList<Device> deviceItems = Device.fromXML(xml);
			deviceList.addAll(deviceItems);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		Uri uri = Uri.parse(this.startURI);
		String host = uri.getLastPathSegment();

		if (host.equalsIgnoreCase("startClient")) {
			StartClientMode();
		}
		else if (host.equalsIgnoreCase("startServer")) {
			StartServerMode();
		}
	}

	// ----------------------------------------
	// 클라이언트 모드로 시작하는 메소드입니다.
	// ----------------------------------------
	private void StartClientMode() {
		Uri uri = Uri.parse(this.startURI);

		// Reads the relay's ipAddress and port, the hostID and the credentials from the query. A
		// missing port makes parseInt throw out of Start.
		String ipAddress = uri.getQueryParameter("ipAddress");
		String port = uri.getQueryParameter("port");
		String hostID = uri.getQueryParameter("hostID");
		String authID = uri.getQueryParameter("authID");
		String authPassword = uri.getQueryParameter("authPassword");

		startAudioRecorder();
		startAudioSession(ipAddress, Integer.parseInt(port), hostID, authID, authPassword);
		startVideoSession(ipAddress, Integer.parseInt(port), hostID, authID, authPassword);
	}

	// ----------------------------------------
	// 서버 모드로 시작하는 메소드입니다.
	// ----------------------------------------
	private void StartServerMode() {
		Uri uri = Uri.parse(this.startURI);

		String port = uri.getQueryParameter("port");
		String authID = uri.getQueryParameter("authID");
		String authPassword = uri.getQueryParameter("authPassword");

		startAudioRecorder();
		server.start(getContext(), authID, authPassword, Integer.parseInt(port));
	}
	public void Stop() {
		// Both relay sessions are closed before audio capture and the camera stop, and the server
		// goes last.
		stopAudioSession();
		stopVideoSession();
		stopAudioRecorder();
		stopPreview();
		server.stop();
	}

	// ----------------------------------------
	// 원격 서버에 접속하여 음성을 전송하는 세션을 시작합니다.
	// *주의 : 기존의 Audio 세션이 존재할 경우 종료합니다.
	// ----------------------------------------
	public void startAudioSession(String serverIP, int serverPort, String hostID, String authID, String authPassword) {
		// Closes any earlier session first, so at most one audio relay socket is open at a time.
		stopAudioSession();

		try {
			isStartAudioSession = false;

			socketForAudioSession = new Socket();
			socketForAudioSession.connect(new InetSocketAddress(serverIP, serverPort), NETWORK_CONNECT_TIMEOUT);
			disForAudioSession = new DataInputStream(socketForAudioSession.getInputStream());
			dosForAudioSession = new DataOutputStream(socketForAudioSession.getOutputStream());
			socketForAudioSession.setSoTimeout(RESPONSE_TIMEOUT);

			// replace, not replaceAll, inserts the credentials literally, so '$' or '\' in them
			// are not read as replacement escapes.
			String hostingXML = HOSTING_XML
				.replaceAll("__HOST_ID__", hostID)
				.replaceAll("__SERVICE_NAME__", AUDIO_SERVICE_NAME)
				.replace("__AUTH_ID__", authID)
				.replace("__AUTH_PASSWORD__", authPassword);
			String hostingHttpData = HOSTING_HTTP_DATA
				.replaceAll("__CONTENT_LENGTH__", Integer.toString(hostingXML.length()))
				.replace("__POST_DATA__", hostingXML);

			dosForAudioSession.write(hostingHttpData.getBytes());

			byte [] bProxyInfo = new byte[1024 * 10];
			// A single read must bring the whole reply. The XML after the blank line must have a
			// /proxyInfo root with an id attribute; otherwise the session fails.
			int nProxyInfoLength = disForAudioSession.read(bProxyInfo, 0, bProxyInfo.length);
			int nProxyInfoOffset = Util.IndexOf(bProxyInfo, "\r\n\r\n") + "\r\n\r\n".length();

			SAXReader reader = createSAXReader();
			Element element = (Element)reader.read(new ByteArrayInputStream(bProxyInfo, nProxyInfoOffset, nProxyInfoLength - nProxyInfoOffset)).selectSingleNode("/proxyInfo");
			String strProxyID = element.attribute("id").getStringValue();

			// An empty proxy id is taken as a refusal, and the catch closes the socket.
			if (strProxyID.equals("")) {
				throw new Exception("invalid proxy_id");
			}

			// From here on the socket carries a multipart audio stream, and OnEncoding writes one
			// part per encoded block.
			dosForAudioSession.write(MULTIPART_HEADER.replaceAll("__BOUNDARY_NAME__", AUDIO_BOUNDARY_NAME).getBytes());

			isStartAudioSession = true;

			if (sessionListener != null)
				sessionListener.onSessionStart(this, AUDIO_SERVICE_NAME);
		}
		catch (Exception e) {
			e.printStackTrace();
			stopAudioSession();
		}
	}

	// ----------------------------------------
	// 원격 서버에 접속하여 영상을 전송하는 세션을 시작합니다.
	// *주의 : 기존의 Video 세션이 존재할 경우 종료합니다.
	// ----------------------------------------
	public void startVideoSession(String serverIP, int serverPort, String hostID, String authID, String authPassword) {
		// Follows the same steps as startAudioSession but for /VIDEO. The preview callback writes
		// the frames once isStartVideoSession is set.
		stopVideoSession();

		try {
			isStartVideoSession = false;

			socketForVideoSession = new Socket();
			socketForVideoSession.connect(new InetSocketAddress(serverIP, serverPort), NETWORK_CONNECT_TIMEOUT);
			disForVideoSession = new DataInputStream(socketForVideoSession.getInputStream());
			dosForVideoSession = new DataOutputStream(socketForVideoSession.getOutputStream());
			socketForVideoSession.setSoTimeout(RESPONSE_TIMEOUT);

			String hostingXML = HOSTING_XML
				.replaceAll("__HOST_ID__", hostID)
				.replaceAll("__SERVICE_NAME__", VIDEO_SERVICE_NAME)
				.replace("__AUTH_ID__", authID)
				.replace("__AUTH_PASSWORD__", authPassword);
			String hostingHttpData = HOSTING_HTTP_DATA
				.replaceAll("__CONTENT_LENGTH__", Integer.toString(hostingXML.length()))
				.replace("__POST_DATA__", hostingXML);
			dosForVideoSession.write(hostingHttpData.getBytes());

			byte [] bProxyInfo = new byte[1024 * 10];
			int nProxyInfoLength = disForVideoSession.read(bProxyInfo, 0, bProxyInfo.length);
			int nProxyInfoOffset = Util.IndexOf(bProxyInfo, "\r\n\r\n") + "\r\n\r\n".length();

			SAXReader reader = createSAXReader();
			Element element = (Element)reader.read(new ByteArrayInputStream(bProxyInfo, nProxyInfoOffset, nProxyInfoLength - nProxyInfoOffset)).selectSingleNode("/proxyInfo");
			String strProxyID = element.attribute("id").getStringValue();

			if (strProxyID.equals("")) {
				throw new Exception("invalid proxy_id");
			}

			dosForVideoSession.write(MULTIPART_HEADER.replaceAll("__BOUNDARY_NAME__", VIDEO_BOUNDARY_NAME).getBytes());

			isStartVideoSession = true;

			if (sessionListener != null)
				sessionListener.onSessionStart(this, VIDEO_SERVICE_NAME);
		}
		catch (Exception e) {
			e.printStackTrace();
			stopVideoSession();
		}
	}
	public void startAudioRecorder() {
		stopAudioRecorder();

		// Playback runs at 8000 Hz mono 16-bit for speaker uploads, while capture below runs at
		// 16000 Hz. Both use G.711 µ-law.
		final AudioPlayer audioPlayer = new AudioPlayer(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 1024 * 8, 1024 * 16);
		final AudioRecorder audioRecorder = new AudioRecorder(new AudioRecorder.OnRecordListener() {
			final FastByteArrayOutputStream g711Response = new FastByteArrayOutputStream(1024 * 10);
			@Override
			public int OnRecording(short[] bRecordBuffer, int nOffset, int nLength) {
				int nFasterLength = 0;

				// 샘플을 하나 걸러 취하여 버퍼 앞쪽으로 모읍니다.
				for (int i = nOffset, j = nOffset + bRecordBuffer.length; i < j; i += 2) {
					// The write index never passes the read index, which moves twice as fast, so
					// the in-place compaction never overwrites a sample it has not read yet.
					bRecordBuffer[nFasterLength++] = bRecordBuffer[i];
				}

				if (linearPCMEncodeBuffer == null) {
					linearPCMEncodeBuffer = new byte[1400 * 4];
				}

				int nEncodeLength = 0;

				// 16bit 샘플을 little-endian 바이트로 변환합니다.
				for (int i = 0; i < nFasterLength; i++) {
					// A sample of 0x1234 is written as 0x34 then 0x12.
					linearPCMEncodeBuffer[nEncodeLength++] = (byte)((bRecordBuffer[i] & 0x00ff) >> 0);
					linearPCMEncodeBuffer[nEncodeLength++] = (byte)((bRecordBuffer[i] & 0xff00) >> 8);
				}

				server.sendPCMData(linearPCMEncodeBuffer, 0, nEncodeLength);

				if (sessionListener != null) {
					sessionListener.onSessionUploadData(WebCamera.this, PCM_SERVICE_NAME);
				}

				return nFasterLength;
			}
			@Override
			public void OnEncoding(byte[] bMagicCode, byte[] bEncodeBuffer, int nOffset, int nLength) {
				try {
					// ----------------------------------------
					// 패킷의 바디 데이터를 작성합니다. (G.711)
					// ----------------------------------------
					g711Response.reset();
					g711Response.write(MULTIPART_BODY
						.replaceAll("__BOUNDARY_NAME__", AUDIO_BOUNDARY_NAME)
						.replaceAll("__CONTENT_TYPE__", "audio/g711")
						.replaceAll("__CONTENT_LENGTH__", Integer.toString(nLength))
						.getBytes());
					g711Response.write(bEncodeBuffer, nOffset, nLength);

					AVRecorder.recoding(AVRecorder.MEDIA_TYPE.AUDIO, bEncodeBuffer, nOffset, nLength);

					if (isStartAudioSession && dosForAudioSession != null) {
						dosForAudioSession.write(g711Response.getByteArray(), 0, g711Response.getSize());
					}

					server.sendAudioData(g711Response.getByteArray(), 0, g711Response.getSize());

					if (sessionListener != null) {
						sessionListener.onSessionUploadData(WebCamera.this, AUDIO_SERVICE_NAME);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 2800);

		audioPlayer.start(getContext(), Codec.Audio.G711_ULAW);
		audioRecorder.start(Codec.Audio.G711_ULAW);

		this.audioPlayer = audioPlayer;
		this.audioRecorder = audioRecorder;
	}
	public boolean changeCamera() {
		boolean z = false;
		// Switching is refused only while an MP4 recording holds the camera; an MJPEG recording
		// does not block it.
		boolean isRecording = AVRecorder.isRecording();
		AVRecorder.FORMAT recordingFormat = AVRecorder.getFormat();

		if (isRecording && recordingFormat == AVRecorder.FORMAT.MP4) {
			z = false;
		}
		else {
			// The defaults swap "camera=Back" and "camera=Front" in the current URI. The stored
			// FRONT_CAMERA and BACK_CAMERA URIs, saved by startPreview, take priority and keep
			// each camera's last settings.
			final String DEFAULT_FRONT_CAMERA_URI = startURI.replaceAll("camera=Back", "camera=Front");
			final String DEFAULT_BACK_CAMERA_URI = startURI.replaceAll("camera=Front", "camera=Back");
			SharedPreferences pref = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
			String frontCameraURI = pref.getString("FRONT_CAMERA", DEFAULT_FRONT_CAMERA_URI);
			String backCameraURI = pref.getString("BACK_CAMERA", DEFAULT_BACK_CAMERA_URI);
			String currentCamera = Uri.parse(startURI).getQueryParameter("camera");
			// The camera parameter is compared ignoring case. An empty stored URI for the other
			// camera leaves the current preview running.
			if ("FRONT".equalsIgnoreCase(currentCamera) && (("".equals(backCameraURI)) == false)) {
				startURI = backCameraURI;
				startPreview();
			}
			else if ("BACK".equalsIgnoreCase(currentCamera) && (("".equals(frontCameraURI)) == false)) {
				startURI = frontCameraURI;
				startPreview();
			}
			// The result is true even when neither branch switched, for example when the URI has
			// no camera parameter.
			z = true;
		}

		return z;
	}
	public void toggleFlash() {
		try {
			Camera.Parameters params = camera.getParameters();
			List<String> flashModes = params.getSupportedFlashModes();
			String currentMode = params.getFlashMode();
			boolean isSupportTorchMode = false;

			if (flashModes != null) {
				for (String flashMode : flashModes) {
					if ("torch".equals(flashMode)) {
						isSupportTorchMode = true;
					}
				}
			}

			// From "off" it turns on torch when the camera lists it, otherwise "on". Every other
			// mode, null included, goes to "off". Failures and Errors are ignored.
			if ("off".equals(currentMode)) {
				params.setFlashMode(isSupportTorchMode ? "torch" : "on");
			}
			else {
				params.setFlashMode("off");
			}

			camera.setParameters(params);
		}
		catch (Exception e) {
		}
		catch (Error e) {
		}
	}
	public void zoomInOut(boolean zoomIn) {
		try {
			Camera.Parameters params = camera.getParameters();
			int maxZoom = params.getMaxZoom();
			int currentZoom = params.getZoom();

			// Moves one zoom step and clamps it to the range 0 to maxZoom, so zooming in at 30 of
			// 30 stays at 30. Without zoom support the parameters are written back unchanged.
			if (params.isZoomSupported()) {
				if (zoomIn) {
					currentZoom++;
					if (currentZoom > maxZoom)
						currentZoom = maxZoom;
				}
				else {
					currentZoom--;
					if (currentZoom < 0)
						currentZoom = 0;
				}
				params.setZoom(currentZoom);
			}

			camera.setParameters(params);
		}
		catch (Exception e) {
		}
		catch (Error e) {
		}
	}
	public void startPreview() {
		// Releases any open camera first, then rebuilds everything from startURI. Without a URI
		// nothing is opened.
		stopPreview();

		if (startURI != null) {
			final Uri uri = Uri.parse(startURI);
			final String cameraName = uri.getQueryParameter("camera");
			final String resolution = uri.getQueryParameter("resolution");
			final String orientationAngle = uri.getQueryParameter("orientation");
			final String ximageQuality = uri.getQueryParameter("quality");
			final String fpsLimit = uri.getQueryParameter("fpsLimit");
			final String flashMode = uri.getQueryParameter("flashMode");
			final String focusMode = uri.getQueryParameter("focusMode");
			// The resolution is given as "WIDTHxHEIGHT", for example "1280x720".
			final String[] resolutions = resolution.split("x");
			final String method = uri.getQueryParameter("orientationMethod");

			frontCamera = "Front".equalsIgnoreCase(cameraName);

			SharedPreferences pref = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			// Saves the URI under the camera's key, so changeCamera can return to this exact
			// configuration later.
			if ("FRONT".equalsIgnoreCase(cameraName)) {
				editor.putString("FRONT_CAMERA", startURI);
			}
			else if ("BACK".equalsIgnoreCase(cameraName)) {
				editor.putString("BACK_CAMERA", startURI);
			}
			editor.commit();

			final String fCameraName = cameraName;
			final int fResolutionWidth = Integer.parseInt(resolutions[0]);
			final int fResolutionHeight = Integer.parseInt(resolutions[1]);
			int orientation = Integer.parseInt(orientationAngle);
			final int fQuality = Integer.parseInt(ximageQuality);
			// fpsLimit "15" gives 1000 / 15 = 66 ms between frames. "MAX" or "0" gives 0, which
			// disables throttling.
			final String fFpsLimit = ("MAX".equalsIgnoreCase(fpsLimit)) ? "0" : fpsLimit;
			final int fFrameTimeLimit = (Integer.parseInt(fFpsLimit) == 0) ? 0 : (1000 / Integer.parseInt(fFpsLimit));
			final String fFlashMode = flashMode;
			final String fFocusMode = focusMode;
			// A missing or unknown orientationMethod makes valueOf throw, so USE_EXIFHEADER stays
			// selected.
			ORIENTATION_METHOD useExifHeader = ORIENTATION_METHOD.USE_EXIFHEADER;

			try {
				useExifHeader = ORIENTATION_METHOD.valueOf(method);
			}
			catch (Exception e1) {
			}
			final ORIENTATION_METHOD fOrientationMethod = useExifHeader;

			try {
				camera = getCamera(cameraName);

				camera.lock();

				Camera.Parameters parameters = camera.getParameters();
				camera.setParameters(parameters);

				try {
					// A back camera with sensor orientation 90 at rotation 0 gives (90 - 0 + 360)
					// % 360 = 90. A front camera with 270 gives (270 + 0) % 360 = 270, then (360 -
					// 270) % 360 = 90. Only this branch adds 90 to the orientation used for the
					// JPEG frames.
					if (Integer.parseInt(Build.VERSION.SDK) > 8) {
						Camera.CameraInfo info = new Camera.CameraInfo();

						Camera.getCameraInfo(cameraName.equalsIgnoreCase("Front") ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK, info);

						int rotation = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
						int degrees = 0;

						if      (rotation == Surface.ROTATION_0)   { degrees =   0; }
						else if (rotation == Surface.ROTATION_90)  { degrees =  90; }
						else if (rotation == Surface.ROTATION_180) { degrees = 180; }
						else                                       { degrees = 270; }

						int result;

						if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
							result = (info.orientation + degrees) % 360;
							result = (360 - result) % 360;  // compensate the mirror
						}
						else {  // back-facing
							result = (info.orientation - degrees + 360) % 360;
						}

						camera.setDisplayOrientation(result);
						orientation += 90;
					}
					else {
						camera.setDisplayOrientation((Integer.parseInt(Build.VERSION.SDK) < 8) ? 0 : 90);
					}
				}
				catch (Exception e1) {
				}
				catch (Error e1) {
				}

				try {
					// Flash is set only when the URI asks for "on", preferring torch when it is
					// listed. Otherwise the camera keeps its default mode.
					if (fFlashMode.equalsIgnoreCase("on")) {
						List<String> flashModes = parameters.getSupportedFlashModes();
						boolean isSupportTorchMode = false;
						if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
							isSupportTorchMode = true;
						}
						if (flashModes != null) {
							parameters.setFlashMode(isSupportTorchMode ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_ON);
						}
					}
				}
				catch (Exception e1) {
				}
				catch (Error e1) {
				}

				try {
					List<String> focusModes = parameters.getSupportedFocusModes();
					// The focus mode is applied only when the camera lists it, so an unknown or
					// missing focusMode leaves the default.
					if (focusModes != null && focusModes.contains(fFocusMode)) {
						parameters.setFocusMode(fFocusMode);
					}
				}
				catch (Exception e1) {
				}
				catch (Error e1) {
				}

				try {
					List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
					Camera.Size previewSize = null;
					// Starts from the first listed size and takes an exact width and height match
					// if one exists. With no match the first listed size is used.
					for (Camera.Size size : previewSizes) {
						if (previewSize == null || (size.width == fResolutionWidth && size.height == fResolutionHeight)) {
							previewSize = size;
						}
					}
					parameters.setPreviewSize(previewSize.width, previewSize.height);
				}
				catch (Exception e1) {
				}

				try {
					// Chooses the highest preview frame rate the camera lists. The fpsLimit
					// throttle in the callback then thins the frames.
					List<Integer> frameRates = camera.getParameters().getSupportedPreviewFrameRates();
					Integer previewRate = -1;
					for (Integer rate : frameRates) {
						if (previewRate < 0 || previewRate < rate) {
							previewRate = rate;
						}
					}
					if (previewRate > 0) {
						parameters.setPreviewFrameRate(previewRate);
					}
				}
				catch (Exception e1) {
				}

				System.out.println(String.format("Preview Info : %d*%d, %d", parameters.getPreviewSize().width, parameters.getPreviewSize().height, parameters.getPreviewFrameRate()));

				final int fOrientation = orientation;

				camera.setParameters(parameters);

				final ImageStreamer.FrameSpeed previewSpeedCheck = new ImageStreamer.FrameSpeed();
				// One frame's size in bytes. For 640x480 in a 12-bit-per-pixel format that is 640
				// * 480 * 12 / 8 = 460800.
				int bufferSize = parameters.getPreviewSize().width * parameters.getPreviewSize().height * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8;
				final byte[] buffer = new byte[bufferSize];
				camera.addCallbackBuffer(buffer);

				// Only one callback buffer exists, and the camera delivers no further frame until
				// it is handed back. Every path through onPreviewFrame therefore ends with
				// addCallbackBuffer.
				camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
					final Camera.Parameters params = camera.getParameters();
					final int previewFormat = params.getPreviewFormat();
					final int previewWidth = params.getPreviewSize().width;
					final int previewHeight = params.getPreviewSize().height;
					final FastByteArrayOutputStream jpegOut = new FastByteArrayOutputStream(1024 * 1000);
					// Built once per preview from the final orientation and whether the camera is
					// the front one.
					final byte[] exifHeader = makeExifHeader(fOrientation, fCameraName.equalsIgnoreCase("Front"), false);

					@Override
					public void onPreviewFrame(byte[] data, Camera camera) {
						long lastCheckTime = previewSpeedCheck.getUserCheckTime();
						long currentTime = System.currentTimeMillis();

						// With a 66 ms limit, a frame 40 ms after the last accepted one is dropped
						// and its buffer returned, while one after 70 ms is processed.
						if ((currentTime - lastCheckTime) < fFrameTimeLimit) {
							camera.addCallbackBuffer(buffer);
						}
						else {
							long beforeDelay = currentTime - lastCheckTime;

							// This branch runs only when the elapsed time is at least the limit,
							// so beforeDelay equals the limit and the stored check time becomes
							// currentTime.
							beforeDelay = (beforeDelay > fFrameTimeLimit) ? fFrameTimeLimit : beforeDelay;

							previewSpeedCheck.setUserCheckTime(currentTime - (fFrameTimeLimit - beforeDelay));
							previewSpeedCheck.checkTime(previewSpeedCheck.getUserCheckTime());

							if (previewCallback != null) {
								previewCallback.onPreviewFrame(data, camera);
							}

							try {
								YuvImage image = new YuvImage(data, previewFormat, previewWidth, previewHeight, null);
								Rect rectangle = new Rect(0, 0, previewWidth, previewHeight);
								jpegOut.reset();
								image.compressToJpeg(rectangle, fQuality, jpegOut);

								// USE_MATRIX decodes the JPEG, rotates it by the orientation,
								// mirrors it horizontally for the front camera and encodes it
								// again at the same quality.
								if (fOrientationMethod == ORIENTATION_METHOD.USE_MATRIX) {
									Bitmap original = BitmapFactory.decodeByteArray(jpegOut.getByteArray(), 0, jpegOut.getSize());
									Matrix matrix = new Matrix();

									matrix.postRotate(fOrientation);
									if (fCameraName.equalsIgnoreCase("Front")) {
										matrix.preScale(-1.0f, 1.0f);
									}

									Bitmap rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);

									jpegOut.reset();

									rotated.compress(Bitmap.CompressFormat.JPEG, fQuality, jpegOut);

									original.recycle();
									rotated.recycle();
								}

								try {
									// The recorder stores the JPEG without the EXIF splice,
									// rotated only when USE_MATRIX is in use.
									AVRecorder.recoding(AVRecorder.MEDIA_TYPE.VIDEO, jpegOut.getByteArray(), 0, jpegOut.getSize());
									// Looks for the bytes 0xff 0xdb in the first 1000 bytes of the
									// JPEG. In EXIF mode everything before that offset is replaced
									// by exifHeader.
									int offComment = Util.IndexOf(jpegOut.getByteArray(), new byte[] { (byte)0xff, (byte)0xdb }, 0, 1000);
									byte[] header = MULTIPART_BODY
										.replaceAll("__BOUNDARY_NAME__", VIDEO_BOUNDARY_NAME)
										.replaceAll("__CONTENT_TYPE__", "image/jpeg")
										.replaceAll("__CONTENT_LENGTH__", Integer.toString(fOrientationMethod == ORIENTATION_METHOD.USE_EXIFHEADER ? (exifHeader.length + jpegOut.getSize() - offComment) : jpegOut.getSize()))
										.getBytes();

									if (isStartVideoSession && dosForVideoSession != null) {
										dosForVideoSession.write(header, 0, header.length);
										if (fOrientationMethod == ORIENTATION_METHOD.USE_EXIFHEADER) {
											dosForVideoSession.write(exifHeader, 0, exifHeader.length);
											dosForVideoSession.write(jpegOut.getByteArray(), offComment, jpegOut.getSize() - offComment);
										}
										else {
											dosForVideoSession.write(jpegOut.getByteArray(), 0, jpegOut.getSize());
										}
									}

									// Header, prefix and body go out as separate broadcasts. A
									// client whose write fails at any of them is removed before
									// the next.
									server.sendVideoData(header, 0, header.length);
									if (fOrientationMethod == ORIENTATION_METHOD.USE_EXIFHEADER) {
										server.sendVideoData(exifHeader, 0, exifHeader.length);
										server.sendVideoData(jpegOut.getByteArray(), offComment, jpegOut.getSize() - offComment);
									}
									else {
										server.sendVideoData(jpegOut.getByteArray(), 0, jpegOut.getSize());
									}

									// The frame is copied because jpegOut is reused for the next
									// frame. IMAGE requests and nowRecording read this copy.
									if (jpegResponseBytes == null || jpegResponseBytes.length < jpegOut.getSize())
										jpegResponseBytes = new byte[jpegOut.getSize()];
									System.arraycopy(jpegOut.getByteArray(), 0, jpegResponseBytes, 0, jpegOut.getSize());
									jpegResponseSize = jpegOut.getSize();

									if (sessionListener != null) {
										sessionListener.onSessionUploadData(WebCamera.this, VIDEO_SERVICE_NAME);
									}
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							catch (Error e) {
								e.printStackTrace();
							}
							camera.addCallbackBuffer(buffer);
						}
					}
				});

				try {
					camera.setPreviewDisplay(getHolder());
				}
				catch (Exception e1) {
					// Without a usable surface the preview still starts with no display, and
					// frames keep reaching the callback.
					camera.setPreviewDisplay(null);
				}

				camera.setParameters(parameters);
				camera.startPreview();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public boolean startRecording(String method, int videoBitRate, int recordingTime, String savePath, MediaRecorder.OnInfoListener infoListener, MediaRecorder.OnErrorListener errorListener) {
		boolean started = false;

		if ("MP4".equals(method)) {
			// MP4 hands the camera and the surface to AVRecorder. MJPEG records the frames that
			// the preview callback passes to AVRecorder.recoding, and any other method starts
			// nothing.
			started = AVRecorder.start(camera, getHolder().getSurface(), videoBitRate, recordingTime, 0, savePath, infoListener, errorListener);
		}
		else if ("MJPEG".equals(method)) {
			started = AVRecorder.start(recordingTime, 0, savePath, infoListener, errorListener);
		}
		// During MP4 recording a 320x240 black placeholder with the expected end time becomes the
		// stored image. It is sent twice to the relay and to every video client.
		if (AVRecorder.isRecording() && AVRecorder.getFormat() == AVRecorder.FORMAT.MP4) {
			Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPaint(paint);
			paint.setColor(Color.WHITE);
			paint.setTextSize(20);
			canvas.drawText(String.format("  Now Recording (MP4)"), 0, 110, paint);
			// recordingTime is added to the current milliseconds, so it is a length in
			// milliseconds.
			canvas.drawText(String.format("      wait until %s", (new SimpleDateFormat("MM-dd HH:mm:ss")).format(new Date(System.currentTimeMillis() + recordingTime))), 0, 140, paint);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 100);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
			jpegResponseBytes = baos.toByteArray();
			jpegResponseSize = jpegResponseBytes.length;
			try {
				byte[] header = MULTIPART_BODY
					.replaceAll("__BOUNDARY_NAME__", VIDEO_BOUNDARY_NAME)
					.replaceAll("__CONTENT_TYPE__", "image/jpeg")
					.replaceAll("__CONTENT_LENGTH__", Integer.toString(jpegResponseSize))
					.getBytes();
				for (int i = 0; i < 2; i++) {
					if (isStartVideoSession && dosForVideoSession != null) {
						dosForVideoSession.write(header, 0, header.length);
						dosForVideoSession.write(jpegResponseBytes, 0, jpegResponseSize);
					}
					server.sendVideoData(header, 0, header.length);
					server.sendVideoData(jpegResponseBytes, 0, jpegResponseSize);
				}
			}
			catch (Exception e) {
			}
		}

		return started;
	}

	// ----------------------------------------
	// 음성 전송 세션을 종료합니다.
	// ----------------------------------------
	public void stopAudioSession() {
		// The end event is sent only when a socket exists. Every close has its own try, so calling
		// this with no session is harmless, and the flag is cleared last.
		if (sessionListener != null && socketForAudioSession != null)
			sessionListener.onSessionEnd(this, AUDIO_SERVICE_NAME);

		try {
			socketForAudioSession.close();
		}
		catch (Exception e) {
		}
		try {
			disForAudioSession.close();
		}
		catch (Exception e) {
		}
		try {
			dosForAudioSession.close();
		}
		catch (Exception e) {
		}

		socketForAudioSession = null;
		disForAudioSession = null;
		dosForAudioSession = null;
		isStartAudioSession = false;
	}
	public void stopVideoSession() {
		if (sessionListener != null && socketForVideoSession != null)
			sessionListener.onSessionEnd(this, VIDEO_SERVICE_NAME);

		try {
			socketForVideoSession.close();
		}
		catch (Exception e) {
		}
		try {
			disForVideoSession.close();
		}
		catch (Exception e) {
		}
		try {
			dosForVideoSession.close();
		}
		catch (Exception e) {
		}

		socketForVideoSession = null;
		disForVideoSession = null;
		dosForVideoSession = null;
		isStartVideoSession = false;
	}
	public void stopAudioRecorder() {
		try {
			// Each stop has its own try, so a null player or recorder is skipped. Both fields are
			// nulled, and later speaker data is dropped.
			audioPlayer.stop();
		}
		catch (Exception e) {
		}
		audioPlayer = null;

		try {
			audioRecorder.stop();
		}
		catch (Exception e) {
		}
		audioRecorder = null;
	}
	public void stopPreview() {
		// The recorder is stopped before the camera is released. Each step has its own try, so a
		// null camera passes through every step and camera ends up null.
		AVRecorder.stop();

		try {
			camera.lock();
		}
		catch (Exception e) {
		}
		try {
			camera.setPreviewCallbackWithBuffer(null);
		}
		catch (Exception e) {
		}
		try {
			camera.setPreviewCallback(null);
		}
		catch (Exception e) {
		}
		try {
			camera.stopPreview();
		}
		catch (Exception e) {
		}
		try {
			camera.release();
		}
		catch (Exception e) {
		}
		camera = null;
	}

	// ========================================
	// * Static Methods
	// ========================================
	public static int getNumberOfCameras() {
		// Falls back to 1 when the call throws an Error instead of returning a count.
		int numberOfCameras = 1;
		try {
			numberOfCameras = Camera.getNumberOfCameras();
		}
		catch (Error e) {
		}
		return numberOfCameras;
	}
	public static Camera getCamera(String cameraName) {
		Camera camera;
		try {
			// The facing constant is passed as the camera index to open. If that throws an Error,
			// the default camera is opened, and for "Front" the vendor parameters camera-sensor
			// and camera-id are set.
			camera = Camera.open(cameraName.equalsIgnoreCase("Front") ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
		}
		catch (Error e) {
			camera = Camera.open();
			if (cameraName.equalsIgnoreCase("Front")) {
				Camera.Parameters parameters = camera.getParameters();
				parameters.set("camera-sensor", 1);
				parameters.set("camera-id", 2);
				camera.setParameters(parameters);
			}
		}
		return camera;
	}

	// ----------------------------------------
	// 외부 엔티티를 불러오지 않는 SAXReader 를 생성합니다.
	// ----------------------------------------
	private static SAXReader createSAXReader() {
		// Every entity resolves to empty input, so a DOCTYPE that refers to external files loads
		// nothing. Request bodies and relay replies are parsed with it.
		SAXReader reader = new SAXReader();
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader;
	}
	private byte[] makeExifHeader(int orientation, boolean horizontalMirror, boolean verticalMirror) {
		// Returns EXIF_HEADER itself, not a copy, so the bytes written here stay in the shared
		// array for every later caller. With orientation 90 on the front camera the text is
		// "webcamflag=090~1~0", which is 18 bytes, exactly the count copied.
		byte[] _exifHeader = EXIF_HEADER;
		String mirrorInfo = String.format("webcamflag=%03d~%d~%d", orientation, horizontalMirror ? 1 : 0, verticalMirror ? 1 : 0);
		System.arraycopy("SmartWebCam".getBytes(), 0, _exifHeader, 230, 11);
		System.arraycopy(mirrorInfo.getBytes(), 0, _exifHeader, 190, 18);
		return _exifHeader;
	}
}
