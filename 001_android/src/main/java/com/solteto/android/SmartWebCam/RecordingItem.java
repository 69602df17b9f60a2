/*
 * Describes one recording, built either from local storage or from string fields. The local
 * constructor treats a directory as an MJPEG recording holding video.mjpeg and audio.g711, and any
 * other path as an MP4 file. It then derives the thumbnail, the date from the name, the size, the
 * duration and the type. For MJPEG the duration comes from getRecordingTime, which walks the frame
 * headers. The string constructor parses already-formatted values and marks the item non-local and
 * FINISHED. Equality and hashing use only the recording URI, ignoring case.
 */
package com.solteto.android.SmartWebCam;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import com.solteto.android.media.AVRecorder;
import com.solteto.android.util.Util;

import java.io.File;
import java.io.FileInputStream;

public class RecordingItem
{
	static public enum TYPE
	{
		/**
		 * value() gives the numeric code, 1 or 2, rather than the ordinal.
		 */
		MOTION_DETECT(1), WEBCAM_VIEWER(2);
		private final int type;
		private TYPE(int type) {	this.type = type;}
		int value() {return type;}
	}
	
	static public enum STATUS
	{
		RECORDING(1), FINISHED(2);
		private final int status;
		private STATUS(int status) {	this.status = status;}
		int value() {return status;}
	}
	
	/**
	 * Tokens wrapped in double underscores mark the values to fill in; this template names one
	 * item by id and type.
	 */
	public static final String RECORDING_ITEM_PROFILE_REQUEST_XML = 
			"<?xml version='1.0' encoding='utf-8'?>\r\n" +
			"<service name='__SERVICE_NAME__'>" +
			"\t<recordingItem id='__MEDIA_ID__' type='__AVTYPE__'/>" +
			"</service>";

	/**
	 * Same as the profile template, plus offset and length attributes on the item.
	 */
	public static final String RECORDING_ITEM_DATA_REQUEST_XML = 
			"<?xml version='1.0' encoding='utf-8'?>\r\n" +
			"<service name='__SERVICE_NAME__'>" +
			"\t<recordingItem id='__MEDIA_ID__' type='__AVTYPE__' offset='__OFFSET__' length='__LENGTH__'/>" +
			"</service>";
	
	
	private Bitmap thumbnail;
	
	private TYPE type;
	private AVRecorder.FORMAT format;
	private String recordingDate;
	private long recordingSize;
	private long recordingTime;
	private String recordingTimeString;
	private String recordingURI;
	private String thumbnailURI;
	private boolean isLocalItem;
	private RecordingItem.STATUS status;
	
	/**
	 * Each frame in video.mjpeg is a 12-byte header followed by its payload: an 8-byte timestamp
	 * at offset 0 and a 4-byte payload size at offset 8. Only headers are read; payloads are
	 * skipped. The result is the last (largest) timestamp minus the first, and is at least 1. The
	 * constructor divides it by 1000 to get seconds.
	 */
	public long getRecordingTime(String path)
	{
		long firstTime, lastTime;
		firstTime = lastTime = 0;
		
		FileInputStream tSIn = null;
		try
		{
			long curTime;
			int size;
			byte[] byteframelen = new byte[12];
			File tVideoFile = new File(path+"/video.mjpeg");
			
			tSIn = new FileInputStream(tVideoFile);
			
			
			final int FRAME_HEADER_SIZE = 12;
			while (true)
			{	// step1.
				// A short read, including -1 at end of file, ends the scan.
				if (tSIn.read(byteframelen) < FRAME_HEADER_SIZE)
				{
					break;
				}
	    		curTime = Util.ByteToLong(byteframelen, 0, true);
	    		size = Util.ByteToInt(byteframelen, 8, true);
	    		// A first timestamp of 0 cannot be told apart from "unset", so the next header's
	    		// time becomes the start.
	    		if(firstTime == 0)
	    			firstTime = curTime;
	    		if(lastTime < curTime)
	    			lastTime = curTime;
	    		//skip
				tSIn.skip(size);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			// If the file could not be opened, tSIn is null and the failing close is swallowed, so
			// the method returns 1.
			try
			{
				tSIn.close();
			} catch (Exception e)
			{
			}
		}
		long result = lastTime - firstTime;
		// An empty file or a single frame gives 0, which is raised to 1 so the duration is never
		// zero or negative.
		if(result <= 0) result = 1;
		return result;
	}
	
	public RecordingItem(String uri, String fileName)
	{
		File tFolder = new File(uri);
		
		AVRecorder.FORMAT format = AVRecorder.FORMAT.MP4;
		// A path that does not exist is not a directory, so it falls into the MP4 branch.
		if(tFolder.isDirectory()) format = AVRecorder.FORMAT.MJPEG;
		
		// A recording folder is read as MJPEG and a plain file as MP4. The thumbnail is the first
		// frame of video.mjpeg.
		if(format == AVRecorder.FORMAT.MJPEG)
		{
			File audioFile = new File(uri + "/audio.g711");
			File videoFile = new File(uri + "/video.mjpeg");
			
			FileInputStream is = null;
			try {
				is = new FileInputStream(videoFile);
				
				byte[] arTSHeader = new byte[12];
				// Reads only the first header, whose size at offset 8 gives the length of the
				// first JPEG frame.
				is.read(arTSHeader);
				int frameSize = Util.ByteToInt(arTSHeader, 8, true);
				
				byte[] jpegImage = new byte[frameSize];
				
				is.read(jpegImage);	
				
				// Decodes with sampling toward 120x90 in RGB_565. If reading fails, thumbnail
				// stays null.
				this.thumbnail = Util.decodeImageWithSampling(jpegImage, 0, jpegImage.length, 120, 90, Bitmap.Config.RGB_565);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			
			// "yyyyMMddHHmmss";
			this.recordingDate = String.format("%s-%s-%s %s:%s:%s", 
					fileName.substring(0, 4),
					fileName.substring(4, 6),
					fileName.substring(6, 8),
					fileName.substring(8, 10),
					fileName.substring(10, 12),
					fileName.substring(12, 14));
			// The size counts both streams; a missing file has length 0.
			this.recordingSize = (audioFile.length() + videoFile.length());
			long duration = getRecordingTime(uri) / 1000;
			this.recordingTime = duration;
			// A folder whose name ends in "_detect", as an MP4 file's does in "_detect.mp4", is MOTION_DETECT.
			this.type = (fileName.endsWith("_detect")) ? TYPE.MOTION_DETECT : TYPE.WEBCAM_VIEWER;
			this.format = AVRecorder.FORMAT.MJPEG;
			this.recordingURI = uri;
			
			// Example: duration 3725 gives hour 1, min 2, sec 5, formatted as "01:02:05".
			int hour = (int) (duration/3600);
			int min = (int)((duration-(hour*3600))/60);
			int sec = (int) duration % 60;
			this.recordingTimeString = String.format("%02d:%02d:%02d", hour, min, sec);
		}
		else{		
			MediaMetadataRetriever tMediaMetadataRetriever = new MediaMetadataRetriever();		
			long duration = 0;
            try
            {
            	tMediaMetadataRetriever.setDataSource(uri);
    			// The metadata duration is in milliseconds. If the source or the value cannot be
    			// read, duration stays 0.
    			duration = Long.parseLong(tMediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            }
            catch(Exception e){}
			Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(uri, 3); // MICRO_KIND
			
			this.thumbnail = thumbnail;
			/** 7. 날짜-시간(String, yyyy-MM-dd HH:mm:ss) */
			// "yyyyMMddHHmmss";
			this.recordingDate = String.format("%s-%s-%s %s:%s:%s", 
					fileName.substring(0, 4),
					fileName.substring(4, 6),
					fileName.substring(6, 8),
					fileName.substring(8, 10),
					fileName.substring(10, 12),
					fileName.substring(12, 14));
			/**  8. 파일 크기(Number, bytes) */
			this.recordingSize = tFolder.length();
			/**  9. 녹화 시간(Number, seconds) */
			this.recordingTime = duration;
			/** 10. 녹화 타입(Enum, TYPE) */
			this.type = (fileName.endsWith("_detect.mp4")) ? TYPE.MOTION_DETECT : TYPE.WEBCAM_VIEWER;
			/** 11. 녹화 포맷(Enum, FORMAT) */
			this.format = AVRecorder.FORMAT.MP4;
			/** 12. 녹화 파일 위치(String, URI Pattern) **/
			this.recordingURI = uri;
			
			int hour = (int) (duration/3600);
			int min = (int)((duration-(hour*3600))/60);
			int sec = (int) duration % 60;
			this.recordingTimeString = String.format("%02d:%02d:%02d", hour, min, sec);
		}

		/** 13. 로컬 아이템 여부(Boolean) */
		this.isLocalItem = (true);
	}
	
	public RecordingItem(
			String thumbnailURI,
			String recordingDate, String recordingSize, String recordingTime, String recordingTimeString,
			String type, String format,
			String recordingURI)
	{
		// Both URIs arrive URL-encoded and are decoded here. The numeric fields throw
		// NumberFormatException on bad text. type and format must be exact enum constant names, or
		// valueOf throws IllegalArgumentException.
		this.thumbnailURI = java.net.URLDecoder.decode(thumbnailURI);
		/** 7. 날짜-시간(String, yyyy-MM-dd HH:mm:ss) */
		this.recordingDate = recordingDate;
		/**  8. 파일 크기(Number, bytes) */
		this.recordingSize = Long.parseLong(recordingSize);
		/**  9. 녹화 시간(Number, seconds) */
		this.recordingTime = Long.parseLong(recordingTime);
		this.recordingTimeString = recordingTimeString;
		/** 10. 녹화 타입(Enum, TYPE) */
		this.type = TYPE.valueOf(type);
		/** 11. 녹화 포맷(Enum, FORMAT) */
		this.format = AVRecorder.FORMAT.valueOf(format);
		/** 12. 녹화 파일 위치(String, URI Pattern) **/
		this.recordingURI = java.net.URLDecoder.decode(recordingURI);
		/** 13. 로컬 아이템 여부(Boolean) */
		this.isLocalItem = (false);
		
		/** 14. 상태(Enum, STATUS) */
		this.status = (RecordingItem.STATUS.FINISHED);
		
	}

	/**  2. 썸네일(Bitmap) */
	public Bitmap getThumbnail() {		return thumbnail;	}
	/**  8. 썸네일 URI(String, URI Patten)*/
	public String getThumbnailURI() {		return thumbnailURI;	}
	/**  7. 날짜-시간(String, yyyy-MM-dd HH:mm:ss) */
	public String getRecordingDate() {		return recordingDate;	}
	/**  8. 파일 크기(Number, bytes) */
	public long getRecordingSize() {		return recordingSize;	}
	/**  9. 녹화 시간(Number, seconds) */
	public long getRecordingTime() {		return recordingTime;	}
	public String getRecordingTimeString() {		return recordingTimeString;	}
	/** 10. 녹화 타입(Enum, TYPE) */
	public TYPE getType() {		return type;	}
	/** 11. 녹화 포맷(Enum, FORMAT) */
	public AVRecorder.FORMAT getFormat() {		return format;	}
	/** 12. 녹화 파일 위치(String, URI Pattern) **/
	public String getRecordingURI() {		return recordingURI;	}
	/** 13. 로컬 아이템(Boolean) */
	public boolean isLocalItem() {		return isLocalItem;	}
	/** 14. 상태(Enum, STATUS) */
	public STATUS getStatus() {		return status;	}
	
	public void setStatus(STATUS status) {	this.status = status; }
	
	@Override
	public boolean equals(Object o) {
		// Two items are equal when their URIs match ignoring case. An item with a null URI equals
		// nothing, not even itself.
		if(o == null || (!(o instanceof RecordingItem))) return false;
		RecordingItem targetItem = (RecordingItem) o;
		if(targetItem.recordingURI == null || recordingURI == null) return false;
		return targetItem.recordingURI.equalsIgnoreCase(recordingURI);
	}

	@Override
	public int hashCode() {
		// Lowercasing keeps the hash consistent with the case-insensitive equals.
		return (recordingURI == null) ? 0 : recordingURI.toLowerCase().hashCode();
	}
	
	@Override
	public String toString() {
		return String.format("URI=%s", recordingURI);
	}
}
