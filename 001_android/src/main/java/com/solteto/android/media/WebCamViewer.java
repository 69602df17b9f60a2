/*
 * Sends a POST request without blocking the caller and reports the outcome through
 * OnHTTPResponseListener. The caller's userInfo object is handed back to the listener unchanged.
 */
package com.solteto.android.media;

import com.solteto.android.activity.CommonActivity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class WebCamViewer {

	/**
	 * Both callbacks run on the request thread, not the UI thread, so a listener that touches
	 * views has to post back to the UI thread itself.
	 */
	public interface OnHTTPResponseListener {
		void onResponse(HttpResponse response, Object userInfo);
		void onError(String result, Object userInfo);
	}

	// ----------------------------------------
	// Posts postData without showing any progress. The request runs on a thread of its own,
	// so this returns before the listener hears the response (HTTP 200) or the error.
	// ----------------------------------------
	public static void httpSilentRequest(CommonActivity activity, final HttpClient httpClient, final String uri, final String postData, final int timeout, final OnHTTPResponseListener listener, final Object userInfo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpPost request = new HttpPost(uri);
					// The same timeout, in ms, bounds connecting and each wait for data.
					HttpConnectionParams.setConnectionTimeout(request.getParams(), timeout);
					HttpConnectionParams.setSoTimeout(request.getParams(), timeout);
					request.setEntity(new StringEntity(postData, "UTF-8"));

					HttpResponse response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// The response body is left for the listener to read; only the error path
						// consumes it here.
						listener.onResponse(response, userInfo);
					}
					else {
						// Consuming the body frees the connection in httpClient before the error
						// is reported.
						EntityUtils.consume(response.getEntity());
						listener.onError(response.getStatusLine().toString(), userInfo);
					}
				}
				catch (Exception e) {
					listener.onError(e.toString(), userInfo);
				}
			}
		}).start();
	}
}
