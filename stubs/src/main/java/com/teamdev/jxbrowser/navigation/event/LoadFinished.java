// Stand-in for com.teamdev.jxbrowser, which no registry serves: the event of a page that was loaded.
package com.teamdev.jxbrowser.navigation.event;

public final class LoadFinished {

	private final String url;

	public LoadFinished(String url) {
		this.url = url;
	}

	public String url() {
		return url;
	}
}
