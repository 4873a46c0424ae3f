// Stand-in for the SolreVex Studio core: opens a web address in the system's browser.
package com.solrevex.tools;

import java.awt.Desktop;
import java.net.URI;
import java.util.logging.Level;

public final class RMUrlHandler {

	private RMUrlHandler() {}

	/** Handles a link of a page: here every address opens in the system's browser. */
	public static void handleUrl(String url) {
		openInBrowser(url);
	}

	public static void openInBrowser(java.net.URI uri) {
		openInBrowser(uri.toString());
	}

	public static void openInBrowser(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			} else {
				LogService.getRoot().log(Level.WARNING, "No browser to open " + url);
			}
		} catch (Exception e) {
			LogService.getRoot().log(Level.WARNING, "Cannot open " + url + ": " + e.getMessage(), e);
		}
	}

	private static final java.util.Map<String, javax.swing.Action> ACTIONS = new java.util.concurrent.ConcurrentHashMap<>();

	/** Registers the action that a "solrevex://<name>" link runs. */
	public static void register(String name, javax.swing.Action action) {
		ACTIONS.put(name, action);
	}

	public static javax.swing.Action getRegisteredAction(String name) {
		return ACTIONS.get(name);
	}
}
