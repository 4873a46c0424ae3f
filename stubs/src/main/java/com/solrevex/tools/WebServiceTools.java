// Stand-in for the SolreVex Studio core: the studio's defaults for web connections (time-outs; no proxy of its own).
package com.solrevex.tools;

import java.net.URLConnection;

public final class WebServiceTools {

	/** Connect and read time-out of a web connection, in milliseconds. */
	public static final int TIMEOUT_URL_CONNECTION = 10000;

	private WebServiceTools() {}

	public static void setURLConnectionDefaults(URLConnection connection) {
		connection.setConnectTimeout(TIMEOUT_URL_CONNECTION);
		connection.setReadTimeout(TIMEOUT_URL_CONNECTION);
	}

	/** Marks the request as one of a program, not of a browser page (a server then answers with a status, no login page). */
	public static void declareAsAPIRequest(URLConnection connection) {
		connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
	}
}
