package com.solteto.android.network;

import com.solteto.android.network.http.Http;
import com.solteto.android.util.Util;

public class FindIP {

	// A plain "what is my IP" service: it answers the caller's public address as text.
	// The system property findip.url points it elsewhere (tests and runs point it at this machine).
	private static final String FIND_IP_URL = "http://checkip.amazonaws.com/";

	/**
	 * This host's public IP, or "" when it can't be had.
	 */
	public static String findIP() {
		try {
			String url = System.getProperty("findip.url", FIND_IP_URL);
			return Http.get(url).use(Util.getDefaultHttpClient(null, null, 3000)).charset("UTF-8").followRedirects(true).asString().trim();
		} catch(Exception e) {
			return "";
		}
	}
}
