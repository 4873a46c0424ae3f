// Stand-in for the SolreVex Studio core: a server response's code and streams, taken from its connection.
package com.solrevex.repository.internal.remote;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class ResponseContainer {

	private final HttpURLConnection connection;
	private final int responseCode;
	private final byte[] body;

	/** Reads the response now unless the connection is kept open for writing or chunked reading. */
	public ResponseContainer(HttpURLConnection connection, boolean chunked) throws IOException {
		this.connection = connection;
		if (chunked || connection.getDoOutput()) {
			responseCode = -1;
			body = null;
		} else {
			responseCode = connection.getResponseCode();
			InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			body = in == null ? new byte[0] : in.readAllBytes();
		}
	}

	public int getResponseCode() throws IOException {
		return responseCode < 0 ? connection.getResponseCode() : responseCode;
	}

	public InputStream getInputStream() throws IOException {
		return body != null ? new ByteArrayInputStream(body) : connection.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return connection.getOutputStream();
	}
}
