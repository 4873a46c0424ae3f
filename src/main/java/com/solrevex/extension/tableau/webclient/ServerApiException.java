package com.solrevex.extension.tableau.webclient;

import java.io.IOException;

/**
 * A request that the server's REST API answered with an error: its status, and the detail of the error it sent.
 */
public class ServerApiException extends IOException {

	private static final long serialVersionUID = 1L;

	private final String detail;

	public ServerApiException(String message, String detail) {
		super(message);
		this.detail = detail;
	}

	public String getDetail() {
		return detail;
	}
}
