// Stand-in for com.teamdev.jxbrowser, which no registry serves: a request the engine is about to send.
package com.teamdev.jxbrowser.net;

@FunctionalInterface
public interface UrlRequest {

	String url();

	/** The request's id; the stand-in names a request by its address. */
	default String id() {
		return url();
	}

	/** The HTTP method; the stand-in's browsers only navigate, with GET. */
	default String method() {
		return "GET";
	}
}
