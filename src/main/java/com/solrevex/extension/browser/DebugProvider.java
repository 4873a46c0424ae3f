package com.solrevex.extension.browser;

import java.util.concurrent.Callable;

/**
 * Allows to show the dev tools of a Browser.
 *
 */
public final class DebugProvider {

	private final String identifier;
	private final Callable<Void> debugCallable;

	/**
	 *
	 * @param identifier
	 *            The identifier of the browser, which is the page title if present, the main frame name if not
	 * @param showDebugDialog
	 *            A callable which opens the debug window
	 */
	DebugProvider(String identifier, Callable<Void> showDebugDialog) {
		// Stored as given, without a null check; the identifier may be null when neither title nor
		// frame name exists.
		this.identifier = identifier;
		debugCallable = showDebugDialog;
	}

	/**
	 *
	 * @return The identifier of the browser, which is the page title if present, the main frame name if not
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Opens the debug window.
	 *
	 * @throws Exception when something goes wrong
	 */
	public void showDebugDialog() throws Exception {
		// The callable's result is discarded, and any exception it throws reaches the caller
		// unchanged.
		debugCallable.call();
	}

	@Override
	public String toString() {
		return "DebugProvider{" +
				"identifier='" + identifier + '\'' +
				'}';
	}
}
