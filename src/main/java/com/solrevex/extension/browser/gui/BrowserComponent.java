package com.solrevex.extension.browser.gui;

import com.solrevex.extension.browser.BrowserFactory;
import com.solrevex.tools.ValidationUtilV2;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JComponent;

/**
 * Useful abstraction for JxBrowser instances in SolreVex Studio
 */
public class BrowserComponent {

	/**
	 * Null after close(). close() is then a no-op, and getComponent() returns null.
	 */
	private BrowserView browserView;

	BrowserComponent(BrowserView browserView) {
		this.browserView = ValidationUtilV2.requireNonNull(browserView, "browserView");
	}

	/**
	 * Returns the Swing component hosting the browser. If the browser has already been closed, this method returns
	 * null.
	 *
	 * @return JComponent hosting the browser
	 */
	public JComponent getComponent() {
		return browserView;
	}

	/**
	 * Disposes the browser held by this component and resets the reference.
	 */
	public void close() {
		if (browserView != null) {
			// The browser is closed asynchronously and the view dropped, so a second close does
			// nothing.
			BrowserFactory.closeAsync(browserView.getBrowser());
			browserView = null;
		}
	}
}
