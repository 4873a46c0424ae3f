// Stand-in for com.teamdev.jxbrowser, which no registry serves: asked where a download started by the page goes.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.download.Download;

import java.nio.file.Path;

@FunctionalInterface
public interface StartDownloadCallback {

	void on(Params params, Action tell);

	interface Params {

		Download download();
	}

	interface Action {

		void download(Path target);

		void cancel();
	}
}
