// Stand-in for com.teamdev.jxbrowser, which no registry serves: loads a page in the calling thread: the start-navigation callback may ignore it, then the
// engine's callback registered for the URL's scheme answers it (nothing is fetched from the network, no script runs);
// an answer that is no 2xx, or a scheme that nothing serves, fails the load with an empty page.
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Observers;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.UrlRequestJob;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

import java.nio.charset.StandardCharsets;

public final class Navigation {

	private final Browser browser;
	private final Observers observers = new Observers();
	private volatile StartNavigationCallback startNavigationCallback;

	public Navigation(Browser browser) {
		this.browser = browser;
	}

	public <C> void set(Class<C> callbackClass, C callback) {
		if (callbackClass == StartNavigationCallback.class) {
			startNavigationCallback = (StartNavigationCallback) callback;
		}
	}

	public <E> Subscription on(Class<E> eventClass, Observer<? super E> observer) {
		return observers.on(eventClass, observer);
	}

	public void loadUrlAndWait(String url) {
		loadUrl(url);
	}

	public synchronized void loadUrl(String url) {
		StartNavigationCallback navigationCallback = startNavigationCallback;
		if (navigationCallback != null && !navigationCallback.on(() -> url).isStart()) {
			return;
		}
		int schemeEnd = url.indexOf(':');
		InterceptUrlRequestCallback schemeCallback = schemeEnd < 0 ? null
				: browser.engine().options().schemes().get(Scheme.of(url.substring(0, schemeEnd)));
		UrlRequest request = () -> url;
		UrlRequestJob job = schemeCallback == null ? null : schemeCallback.on(() -> request).job();
		if (job == null) {
			if (!"about:blank".equals(url)) {
				observers.fire(new FrameLoadFailed(url, "nothing serves this address here"));
			}
			browser.frameLoaded(new Frame("", url, ""));
		} else if (job.status().code() / 100 != 2) {
			observers.fire(new FrameLoadFailed(url, "HTTP " + job.status().code()));
			browser.frameLoaded(new Frame("", url, ""));
		} else {
			browser.frameLoaded(new Frame("", url, new String(job.body(), StandardCharsets.UTF_8)));
			observers.fire(new com.teamdev.jxbrowser.navigation.event.LoadFinished(url));
		}
	}

	public void loadHtml(String html) {
		browser.frameLoaded(new Frame("", "data:text/html", html));
	}

	public void stop() {
		// loads end before they return, nothing runs on
	}
}
