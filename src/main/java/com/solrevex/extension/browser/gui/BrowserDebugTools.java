package com.solrevex.extension.browser.gui;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.tools.ValidationUtilV2;
import com.teamdev.jxbrowser.browser.Browser;

import java.awt.event.ActionEvent;
import java.util.function.Supplier;

/**
 * Utility class for JxBrowser debug tools
 */
public final class BrowserDebugTools {

	private BrowserDebugTools() {
		throw new UnsupportedOperationException("static utility class");
	}

	/**
	 * Creates an action to open the devTools view for a browser instance
	 * <p>
	 * This method is GUI specific but headless environments can still construct
	 * the action, it is only needed if the action should actually be performed.
	 * </p>
	 * @param browserSupplier
	 * 		supplier for browser instance to be connected to the devTools
	 * @return an action to open the devTools for a browser
	 */
	public static ResourceAction createDebugAction(Supplier<Browser> browserSupplier) {
		// Validated eagerly, but the supplier is called only when the action runs. It may
		// therefore return a browser created later.
		ValidationUtilV2.requireNonNull(browserSupplier, "browserSupplier");
		return new ResourceAction("debug_browser") {
			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				browserSupplier.get().devTools().show();
			}
		};
	}

}
