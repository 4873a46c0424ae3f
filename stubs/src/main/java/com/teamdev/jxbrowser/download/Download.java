// Stand-in for com.teamdev.jxbrowser, which no registry serves: a download a page started.
package com.teamdev.jxbrowser.download;

public interface Download {

	DownloadTarget target();
}
