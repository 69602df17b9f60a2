/*
 * Streams media that is fetched block by block over HTTP into a local file while it is being read.
 * The constructor creates an empty file and opens a read-only handle on it. startDownload opens a
 * second, writable handle and runs run() on a new thread, which requests each BlockProfile in turn
 * and waits on syncLock until the response callback writes that block and advances profileIndex.
 * read returns 0 until enough has been written, and stopDownload ends the loop and closes the
 * writable handle.
 */
package com.solteto.android.media.stream;

import com.solteto.android.activity.CommonActivity;
import com.solteto.android.media.AVPlayer.BlockProfile;
import com.solteto.android.media.AVPlayer.Playback.TYPE;
import com.solteto.android.media.WebCamViewer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;

public class MediaHttpStream implements MediaStream, Runnable {

	/**
	 * onStart and onFinish come from the download thread; onDownload gets each block's bytes after
	 * they are written.
	 */
	public static interface OnDownloadListener {
		public void onStart();
		public void onDownload(byte[] buffer, int offset, int length);
		public void onFinish();
	}

	/**
	 * Builds the request body for one block from the media ID, the type's string form and the
	 * block's byte offset and length.
	 */
	public static interface OnMakePostDataListener {
		public String onMakePostData(String contentID, String typeString, int offset, int length);
	}

	/**
	 * The download thread waits on this monitor between blocks; the response callback and
	 * stopDownload notify it.
	 */
	private Object syncLock = new Object();
	private Thread thread;

	private RandomAccessFile inputStream;
	private RandomAccessFile downloadStream;

	private CommonActivity activity;
	private String downloadPath;
	private String downloadURI;
	private HttpClient httpClient;
	private String mediaID;
	private TYPE avType;
	private ArrayList<BlockProfile> mediaProfile;
	private OnDownloadListener onDownloadListener;
	private OnMakePostDataListener onMakePostDataListener;

	/**
	 * Index of the next block to fetch; it grows only when a response has been written.
	 */
	private int profileIndex;
	private boolean isStopDownload;

	public MediaHttpStream(CommonActivity activity, String filePath, String downloadURI, HttpClient httpClient, String mediaID, TYPE avType, ArrayList<BlockProfile> mediaProfile, OnMakePostDataListener onMakePostDataListener) throws Exception {
		this.activity = activity;
		this.downloadPath = filePath;
		this.downloadURI = downloadURI;
		this.httpClient = httpClient;
		this.mediaID = mediaID;
		this.avType = avType;
		this.mediaProfile = mediaProfile;
		this.onMakePostDataListener = onMakePostDataListener;

		profileIndex = 0;
		isStopDownload = true;

		// The directory is cut at the last '/', so filePath must contain one; any old file is
		// replaced by an empty one.
		File path = new File(filePath.substring(0, filePath.lastIndexOf("/")));
		path.mkdirs();
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
		file.createNewFile();
		// This handle reads what downloadStream writes to the same path, so its length grows as
		// blocks arrive.
		inputStream = new RandomAccessFile(file, "r");
	}

	@Override
	public long length() throws IOException {
		// mediaProfile must be non-empty and end with the highest block, e.g. last offset 8192
		// plus length 1024 gives 9216.
		BlockProfile blockProfile = mediaProfile.get(mediaProfile.size() - 1);
		return (blockProfile.getOffset() + blockProfile.getLength());
	}

	@Override
	public long available() throws IOException {
		return inputStream.length() - inputStream.getFilePointer();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		BlockProfile blockProfile = mediaProfile.get(mediaProfile.size() - 1);
		// The end is the last block's end, not the end of the bytes written so far.
		if ((blockProfile.getOffset() + blockProfile.getLength()) == inputStream.getFilePointer()) {
			return -1;
		}

		int currLength = (int)Math.min(available(), (long)length);
		// Returns 0 until the download has written the whole requested length past the pointer,
		// or all that is left of the media when that is less.
		if (currLength < Math.min((long)length, length() - inputStream.getFilePointer())) {
			// E.g. 4096 bytes asked at pointer 0 of 9216 with 1000 written gives 1000 < 4096, so
			// 0; at pointer 9000 with 216 written, 216 are read.
			return 0;
		}

		return inputStream.read(buffer, offset, currLength);
	}

	@Override
	public long seek(long pos) throws IOException {
		// Only a position within the bytes already written is accepted.
		if (inputStream.length() >= pos) {
			inputStream.seek(pos);
		}

		return inputStream.getFilePointer();
	}

	@Override
	public void close() throws IOException {
		// The download is stopped before the read handle is closed.
		stopDownload();
		inputStream.close();
	}

	public void startDownload(OnDownloadListener onDownloadListener) {
		try {
			// A running download is stopped, and its thread ended, before a new thread is started.
			stopDownload();
			if (thread != null) {
				thread.join();
			}
		} catch (Exception e) {}

		try {
			File file = new File(downloadPath);
			// Opened again on each start because stopDownload closes it.
			downloadStream = new RandomAccessFile(file, "rw");

			this.onDownloadListener = onDownloadListener;
			isStopDownload = false;
			thread = new Thread(this);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopDownload() {
		// The flag is set before the notify, so the woken loop sees it and exits.
		isStopDownload = true;
		synchronized (syncLock) {
			try {
				syncLock.notify();
			} catch (Exception e) {}
		}

		if (thread != null) {
			thread.interrupt();
		}
		try {
			downloadStream.close();
		} catch (Exception e) {}
	}

	@Override
	public void run() {
		try {
			if (onDownloadListener != null) {
				onDownloadListener.onStart();
			}

			while (!isStopDownload) {
				if (profileIndex < mediaProfile.size()) {
					// profileIndex is never reset, so a later start resumes at the first block not written.
					int blockIndex = profileIndex;
					final BlockProfile blockProfile = mediaProfile.get(blockIndex);

					// The last argument, this stream, comes back as userInfo in onError.
					String postData = onMakePostDataListener.onMakePostData(mediaID, avType.toString(), blockProfile.getOffset(), blockProfile.getLength());
					WebCamViewer.httpSilentRequest(
							activity,
							httpClient,
							downloadURI,
							postData,
							5000,
							new WebCamViewer.OnHTTPResponseListener() {

								@Override
								public void onResponse(HttpResponse response, Object userInfo) {
									try {
										byte[] buffer = EntityUtils.toByteArray(response.getEntity());

										// write
										downloadStream.seek(blockProfile.getOffset());
										downloadStream.write(buffer);
										// Advancing the index is what releases the waiting loop
										// and moves it to the next block.
										profileIndex++;

										// notify
										if (onDownloadListener != null) {
											onDownloadListener.onDownload(buffer, 0, buffer.length);
										}
									} catch (Exception e) {
										// A failed read or write ends the download; the notify
										// below still wakes the loop.
										stopDownload();
									}

									// notify to download thread
									synchronized (syncLock) {
										try {
											syncLock.notify();
										} catch (Exception e) {}
									}
								}

								@Override
								public void onError(String result, Object userInfo) {
									((MediaHttpStream)userInfo).stopDownload();
								}
							},
							this);

					// waiting until the block is written or the download stops; the answer may come first
					synchronized (syncLock) {
						try {
							while (profileIndex == blockIndex && !isStopDownload) syncLock.wait();
						} catch (Exception e) {}
					}
				} else {
					// All blocks are written, so the loop ends.
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached on completion, stop or error, so onFinish follows whichever way the run ends.
		stopDownload();

		if (onDownloadListener != null) {
			onDownloadListener.onFinish();
		}
	}
}
