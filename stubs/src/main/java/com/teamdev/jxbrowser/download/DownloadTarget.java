// Stand-in for com.teamdev.jxbrowser, which no registry serves: where a download would go.
package com.teamdev.jxbrowser.download;

public interface DownloadTarget {

	String suggestedFileName();
}
