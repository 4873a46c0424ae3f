// Stand-in for com.teamdev.jxbrowser, which no registry serves: a browser keeps the page it was given (its main frame with the window's bridge objects), its
// callbacks and listeners; it draws nothing, its bitmap is a blank picture of its size.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Observers;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.ui.Bitmap;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Browser {

	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final Engine engine;
	private final Navigation navigation = new Navigation(this);
	private final Observers observers = new Observers();
	private final DevTools devTools = new DevTools();
	private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();
	private volatile Frame mainFrame;
	private volatile boolean closed;
	private volatile int width = 1;
	private volatile int height = 1;

	public Browser(Engine engine) {
		this.engine = engine;
		// a new browser shows the blank page, whose frame can load another
		Frame blank = new Frame("", "about:blank", "");
		blank.setBrowser(this);
		this.mainFrame = blank;
	}

	public Engine engine() {
		return engine;
	}

	public Navigation navigation() {
		return navigation;
	}

	public Optional<Frame> mainFrame() {
		return Optional.ofNullable(mainFrame);
	}

	public String title() {
		Frame frame = mainFrame;
		if (frame == null) {
			return "about:blank";
		}
		Matcher matcher = TITLE.matcher(frame.html());
		return matcher.find() ? matcher.group(1).trim() : frame.url();
	}

	public String url() {
		Frame frame = mainFrame;
		return frame == null ? "about:blank" : frame.url();
	}

	public DevTools devTools() {
		return devTools;
	}

	public <C> void set(Class<C> callbackClass, C callback) {
		callbacks.put(callbackClass, callback);
	}

	public <E> Subscription on(Class<E> eventClass, Observer<? super E> observer) {
		return observers.on(eventClass, observer);
	}

	/**
	 * Shows a page the navigation loaded: it becomes the main frame, and the inject callback puts its objects on the
	 * new window.
	 */
	public void frameLoaded(Frame frame) {
		mainFrame = frame;
		frame.setBrowser(this);
		InjectJsCallback inject = (InjectJsCallback) callbacks.get(InjectJsCallback.class);
		if (inject != null) {
			inject.on(() -> frame);
		}
	}

	public void resize(int width, int height) {
		this.width = Math.max(1, width);
		this.height = Math.max(1, height);
	}

	public Bitmap bitmap() {
		return new Bitmap(width, height);
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
		mainFrame = null;
	}
}
