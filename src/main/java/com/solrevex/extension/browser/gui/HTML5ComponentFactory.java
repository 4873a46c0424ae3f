package com.solrevex.extension.browser.gui;

import com.solrevex.extension.browser.BrowserFactory;
import com.solrevex.extension.browser.util.BrowserUtilities;
import com.solrevex.tools.RMUrlHandler;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

/**
 * Helper class to create HTML5 GUI elements to be added to the SolreVex Studio GUI
 *
 */
public final class HTML5ComponentFactory {

	private HTML5ComponentFactory() {
		throw new UnsupportedOperationException("Factory, cannot be instantiated.");
	}

	/**
	 * Creates a new browser component that can be added to the studio GUI, with drag and drop disabled
	 *
	 * @param browser
	 * 		the new instance of a browser
	 * @return the browser component wrapping the browser view
	 */
	public static BrowserComponent createBrowserComponent(Browser browser) {
		if (browser == null) {
			throw new IllegalArgumentException("browser must not be null!");
		}
		BrowserView browserView = BrowserView.newInstance(browser);
		// Drag and drop is disabled on every component from this factory, including static content
		// ones.
		browserView.dragAndDrop().disable();
		return new BrowserComponent(browserView);
	}

	/**
	 * Displays static HTML5 content (e.g. from a String) in an internal Chrome browser. Navigation inside the browser
	 * is ignored.
	 *
	 * @param html
	 * 		the HTML5 content to display, must not be null
	 * @param allowLinksOpenExternalBrowser
	 * 		whether links should open in an external browser
	 * @return a new browser component holding an internal browser
	 */
	public static BrowserComponent displayStaticHTML5Content(String html, boolean allowLinksOpenExternalBrowser) {
		// Only null is rejected here. Empty content is passed on to BrowserUtilities.loadHTML.
		if (html == null) {
			throw new IllegalArgumentException("html must not be null!");
		}
		// This off-screen browser is released by closing the returned component.
		Browser browser = BrowserFactory.createBrowser(RenderingMode.OFF_SCREEN);

		// set callback to handle links
		browser.navigation().set(StartNavigationCallback.class, params -> {
			// The static content itself comes through htmlloader. Every other navigation is ignored;
			// when allowLinksOpenExternalBrowser is set, its URL is first handed to RMUrlHandler.
			if (params.url().startsWith(BrowserUtilities.HTML_LOADER_KEY)) {
				return StartNavigationCallback.Response.start();
			}
			if (allowLinksOpenExternalBrowser) {
				// for loading links in a separate browser
				RMUrlHandler.handleUrl(params.url());
			}
			// other than this, ignore navigation
			return StartNavigationCallback.Response.ignore();
		});

		// call method from utility class, which executes the loadHTML setup
		BrowserUtilities.loadHTML(browser, html);

		return createBrowserComponent(browser);
	}
}
