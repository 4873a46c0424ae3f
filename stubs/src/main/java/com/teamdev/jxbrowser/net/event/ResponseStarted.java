// Stand-in for com.teamdev.jxbrowser, which no registry serves: the event of a response that began to arrive.
package com.teamdev.jxbrowser.net.event;

import com.teamdev.jxbrowser.net.UrlRequest;

public final class ResponseStarted {

	private final UrlRequest urlRequest;
	private final int responseCode;

	public ResponseStarted(UrlRequest urlRequest, int responseCode) {
		this.urlRequest = urlRequest;
		this.responseCode = responseCode;
	}

	public UrlRequest urlRequest() {
		return urlRequest;
	}

	public int responseCode() {
		return responseCode;
	}
}
