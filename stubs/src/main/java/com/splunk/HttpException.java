// Stand-in for com.splunk, which no registry serves: a request the Splunk management REST API answered with an error status.
package com.splunk;

public class HttpException extends SplunkException {

	private static final long serialVersionUID = 1L;

	private final int status;

	private final String detail;

	HttpException(int status, String detail) {
		super(status, "HTTP " + status + (detail == null ? "" : " -- " + detail));
		this.status = status;
		this.detail = detail;
	}

	public int getStatus() {
		return status;
	}

	public String getDetail() {
		return detail;
	}
}
