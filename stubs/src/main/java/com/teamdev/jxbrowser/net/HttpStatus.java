// Stand-in for com.teamdev.jxbrowser, which no registry serves: the HTTP status codes the callers answer with.
package com.teamdev.jxbrowser.net;

public enum HttpStatus {
	OK(200), FORBIDDEN(403), NOT_FOUND(404);

	private final int code;

	HttpStatus(int code) {
		this.code = code;
	}

	public int code() {
		return code;
	}
}
