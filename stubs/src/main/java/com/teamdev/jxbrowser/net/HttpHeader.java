// Stand-in for com.teamdev.jxbrowser, which no registry serves: one HTTP header of a response.
package com.teamdev.jxbrowser.net;

public final class HttpHeader {

	private final String name;
	private final String value;

	private HttpHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public static HttpHeader of(String name, String value) {
		return new HttpHeader(name, value);
	}
}
