// Stand-in for com.teamdev.jxbrowser, which no registry serves: an engine holds its options and the browsers made from it; no browser process is started.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Observers;
import com.teamdev.jxbrowser.event.Subscription;

import java.util.ArrayList;
import java.util.List;

public final class Engine {

	private final EngineOptions options;
	private final List<Browser> browsers = new ArrayList<>();
	private final Observers observers = new Observers();
	private volatile boolean closed;

	private Engine(EngineOptions options) {
		this.options = options;
	}

	/**
	 * Only wraps the options: no Chromium process is launched and the licence key goes unchecked,
	 * unlike JxBrowser, whose newInstance starts the browser engine.
	 */
	public static Engine newInstance(EngineOptions options) {
		return new Engine(options);
	}

	public EngineOptions options() {
		return options;
	}

	public synchronized Browser newBrowser() {
		if (closed) {
			throw new IllegalStateException("Engine is closed");
		}
		Browser browser = new Browser(this);
		browsers.add(browser);
		return browser;
	}

	public synchronized List<Browser> browsers() {
		browsers.removeIf(Browser::isClosed);
		return new ArrayList<>(browsers);
	}

	public <E> Subscription on(Class<E> eventClass, Observer<? super E> observer) {
		return observers.on(eventClass, observer);
	}

	public void close() {
		for (Browser browser : browsers()) {
			browser.close();
		}
		closed = true;
	}

	private final com.teamdev.jxbrowser.net.Network network = new com.teamdev.jxbrowser.net.Network();

	public com.teamdev.jxbrowser.net.Network network() {
		return network;
	}

	public com.teamdev.jxbrowser.profile.Profiles profiles() {
		return new com.teamdev.jxbrowser.profile.Profiles(this);
	}
}
