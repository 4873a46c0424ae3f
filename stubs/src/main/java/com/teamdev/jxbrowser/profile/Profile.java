// Stand-in for com.teamdev.jxbrowser, which no registry serves: a browsing profile (its own cookies) of an engine.
package com.teamdev.jxbrowser.profile;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.cookie.CookieStore;
import com.teamdev.jxbrowser.engine.Engine;

public final class Profile {

	private final Engine engine;
	private final String name;
	private final CookieStore cookieStore = new CookieStore();

	public Profile(Engine engine, String name) {
		this.engine = engine;
		this.name = name;
	}

	public String name() {
		return name;
	}

	public Browser newBrowser() {
		return engine.newBrowser();
	}

	public CookieStore cookieStore() {
		return cookieStore;
	}
}
