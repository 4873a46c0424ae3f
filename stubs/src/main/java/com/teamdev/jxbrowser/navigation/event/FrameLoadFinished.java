// Stand-in for com.teamdev.jxbrowser, which no registry serves: the event of a page that finished loading.
package com.teamdev.jxbrowser.navigation.event;

public final class FrameLoadFinished {

	private final String url;

	public FrameLoadFinished(String url) {
		this.url = url;
	}

	public String url() {
		return url;
	}
}
