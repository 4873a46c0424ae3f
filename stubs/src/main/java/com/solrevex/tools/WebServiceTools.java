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

	/** Sets the defaults; a chunked connection streams what it writes. */
	public static void setURLConnectionDefaults(URLConnection connection, boolean chunked) {
		setURLConnectionDefaults(connection);
		if (chunked && connection instanceof java.net.HttpURLConnection) {
			((java.net.HttpURLConnection) connection).setChunkedStreamingMode(8192);
		}
	}

	/** Logs the request's address and the answer's status. */
	public static void logDetails(java.net.HttpURLConnection connection) {
		try {
			LogService.getRoot().fine(connection.getURL() + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
		} catch (java.io.IOException e) {
			LogService.getRoot().fine(connection.getURL() + ": " + e.getMessage());
		}
	}
}
