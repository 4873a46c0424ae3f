// Stand-in for com.teamdev.jxbrowser, which no registry serves: a profile's cookies; no page sets any here.
package com.teamdev.jxbrowser.cookie;

public final class CookieStore {

	private int count;

	/** Deletes every cookie and tells how many there were. */
	public int deleteAll() {
		int deleted = count;
		count = 0;
		return deleted;
	}
}
