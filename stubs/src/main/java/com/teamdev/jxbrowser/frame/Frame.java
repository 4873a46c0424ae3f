// Stand-in for com.teamdev.jxbrowser, which no registry serves: a loaded page: its address, its HTML and its window object. No script runs; a script naming
// the window or one of its properties (`window`, `name`, `window.name`) gives that object, any other gives null.
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.js.JsObject;

public final class Frame {

	private final String name;
	private final String url;
	private final String html;
	private final JsObject window = new JsObject();
	private volatile com.teamdev.jxbrowser.browser.Browser browser;

	public Frame(String name, String url, String html) {
		this.name = name;
		this.url = url;
		this.html = html;
	}

	/** The browser that shows this frame; set when it is shown. */
	public void setBrowser(com.teamdev.jxbrowser.browser.Browser browser) {
		this.browser = browser;
	}

	/** Loads another page in the browser that shows this frame. */
	public void loadUrl(String url) {
		if (browser != null) {
			browser.navigation().loadUrl(url);
		}
	}

	public String name() {
		return name;
	}

	public String url() {
		return url;
	}

	public String html() {
		return html;
	}

	@SuppressWarnings("unchecked")
	public <T> T executeJavaScript(String javaScript) {
		String script = javaScript.trim();
		if (script.endsWith(";")) {
			script = script.substring(0, script.length() - 1).trim();
		}
		if ("window".equals(script)) {
			return (T) window;
		}
		if (script.startsWith("window.")) {
			script = script.substring("window.".length());
		}
		return (T) window.property(script).orElse(null);
	}
}
