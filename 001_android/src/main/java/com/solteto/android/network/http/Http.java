/*
 * Builds one HttpGet and sets it up through chained calls that each return the same instance;
 * asString() then runs it and reads the body. use() must be called before asString(), which has no
 * client to run the request otherwise.
 */
package com.solteto.android.network.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.util.EntityUtils;

/**
 * A GET request built step by step: Http.get(url).use(client).charset("UTF-8").asString().
 */
public class Http {

	private final HttpGet request;
	private HttpClient httpClient;
	/**
	 * Used to decode the body in asString(); charset() replaces it.
	 */
	private String charset = "UTF-8";

	private Http(String url) {
		request = new HttpGet(url);
	}

	public static Http get(String url) {
		return new Http(url);
	}

	public Http use(HttpClient httpClient) {
		this.httpClient = httpClient;
		return this;
	}

	public Http charset(String charset) {
		this.charset = charset;
		return this;
	}

	public Http followRedirects(boolean followRedirects) {
		// Sets redirect handling on this request's own params, leaving the shared client's
		// settings as they are.
		HttpClientParams.setRedirecting(request.getParams(), followRedirects);
		return this;
	}

	public Http header(String name, String value) {
		request.addHeader(name, value);
		return this;
	}

	public String asString() throws IOException {
		HttpResponse response = httpClient.execute(request);
		// The body is returned whatever the status code, so an error page comes back as its text.
		return EntityUtils.toString(response.getEntity(), charset);
	}
}
