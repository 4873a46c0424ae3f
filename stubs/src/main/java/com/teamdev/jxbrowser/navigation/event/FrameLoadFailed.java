// Stand-in for com.teamdev.jxbrowser, which no registry serves: the event of a page that could not be loaded.
package com.teamdev.jxbrowser.navigation.event;

public final class FrameLoadFailed {

	private final String url;
	private final String error;

	public FrameLoadFailed(String url, String error) {
		this.url = url;
		this.error = error;
	}

	public String url() {
		return url;
	}

	public String error() {
		return error;
	}

	/** The error as the page's load reports it. */
	public String errorDescription() {
		return error;
	}
}
