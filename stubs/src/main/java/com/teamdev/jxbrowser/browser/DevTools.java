// Stand-in for com.teamdev.jxbrowser, which no registry serves: a browser's developer tools (there is no window to show here).
package com.teamdev.jxbrowser.browser;

public final class DevTools {

	private boolean shown;

	DevTools() {
	}

	public void show() {
		shown = true;
	}

	public boolean isShown() {
		return shown;
	}
}
