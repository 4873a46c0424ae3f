/*
 * Builds a Swing panel that hosts an off-screen embedded browser, loads a bundled HTML page into
 * it, and exposes a callback adapter to the page's JavaScript under the name "rm_api". The
 * constructor creates the browser, then adds its component and loads the page. An engine crash
 * makes the panel build a new browser, swap its component in on the event thread and reload the
 * page. If creation throws, an error label is shown instead. dispose() tears down the
 * subscription, component and adapter.
 */
package com.solrevex.extension.processdefined.browser;

import com.solrevex.SolreVex;
import com.solrevex.extension.browser.BrowserFactory;
import com.solrevex.extension.browser.gui.BrowserComponent;
import com.solrevex.extension.browser.gui.HTML5ComponentFactory;
import com.solrevex.extension.browser.util.BrowserUtilities;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.engine.event.EngineCrashed;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;

import java.awt.BorderLayout;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A panel containing the browser components.
 */
public class BrowserPanel extends JPanel {

	/**
	 * Resource path a caller can pass as indexPath; reloadHTMLPage adds a URL scheme in front of
	 * it.
	 */
	public static final String OPERATORS_INDEX_PATH = "com/solrevex/extension/resources/generated/js/operators.html";

	public static final String PARAMETERS_INDEX_PATH = "com/solrevex/extension/resources/generated/js/parameters.html";

	private Browser browser;

	private BrowserComponent browserComponent;

	private JLabel errorLabel;

	private Subscription engineCrashSubscription;

	private CallbackAdapter callbackAdapter;

	private final String indexPath;

	/**
	 * Creates a new browser panel
	 */
	public BrowserPanel(CallbackAdapter callbackAdapter, String indexPath) {
		this.indexPath = indexPath;
		this.callbackAdapter = callbackAdapter;

		errorLabel = new JLabel();
		errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
		errorLabel.setText(I18N.getGUILabel("browser.panel.error.label"));

		setLayout(new BorderLayout());

		// With false, only the browser and its component are created here; displayContent then
		// adds the component, or the error label if creation failed and browser is still null.
		updateBrowser(false);
		displayContent();
	}

	/**
	 * Displays the browser with the content given, or the error label if there is no browser
	 */
	private void displayContent() {
		if (browser != null) {
			add(browserComponent.getComponent(), BorderLayout.CENTER);
			revalidate();
		} else {
			LogService.getRoot()
					.log(Level.SEVERE, "Cannot display content when browser is null! Was this called after the panel was disposed?");
			add(errorLabel, BorderLayout.CENTER);
			revalidate();
			repaint();
		}
		reloadHTMLPage();
	}

	/**
	 * Disposes of the panel
	 */
	public void dispose() {
		// Unsubscribing first means an engine crash during teardown can no longer trigger
		// updateBrowser and recreate a browser.
		if (engineCrashSubscription != null) {
			engineCrashSubscription.unsubscribe();
		}

		if (browserComponent != null) {
			browserComponent.close();
			browserComponent = null;
		}

		if (callbackAdapter != null) {
			callbackAdapter.destroy();
		}

		// Component removal is deferred to the event thread, while the fields are cleared at once
		// so later reloadHTMLPage calls return early.
		SwingTools.invokeLater(this::removeAll);
		callbackAdapter = null;
		browser = null;

	}

	/**
	 * Creates a new browser
	 *
	 * @return the browser
	 */
	private Browser createBrowser() {
		Browser browser = BrowserFactory.createBrowser(RenderingMode.OFF_SCREEN);

		// Development builds log page console output at INFO; other builds log it at FINE.
		Level logLevel = SolreVex.getVersion().isDevelopmentBuild() ? Level.INFO : Level.FINE;
		browser.on(ConsoleMessageReceived.class,
				message -> LogService.getRoot().log(logLevel, "Browser Message: " + message.consoleMessage().message()));

		// suppress "about:blank" errors
		browser.navigation().on(FrameLoadFailed.class, failure -> {
			if (!"about:blank".equals(failure.url())) {
				LogService.getRoot()
						.log(Level.WARNING, "Browser load error: " + failure.url() + " : " + failure.errorDescription());
			}
		});

		// Each recreation replaces the crash listener, so only the newest engine's crash triggers
		// another restore.
		if (engineCrashSubscription != null) {
			engineCrashSubscription.unsubscribe();
		}

		engineCrashSubscription = browser.engine()
				.on(EngineCrashed.class, crash -> updateBrowser(true));

		// Registers the adapter with the page's JavaScript so the page can call its methods
		// through "rm_api".
		BrowserUtilities.registerJavaCallbackObject(browser, "rm_api", callbackAdapter);

		return browser;
	}

	/**
	 * Update the browser when there is some issues like crash or error
	 *
	 * @param restore
	 * 		is it restored after crash or just is the initial browser
	 */
	private void updateBrowser(boolean restore) {
		if (restore && browserComponent != null) {
			// Captured in a local because browserComponent is reassigned below before the deferred
			// removal runs.
			BrowserComponent oldComponent = browserComponent;
			SwingTools.invokeLater(() -> remove(oldComponent.getComponent()));
		}

		// Clears the label in case an earlier failed attempt displayed it.
		SwingTools.invokeLater(() -> remove(errorLabel));

		try {
			browser = createBrowser();
			browserComponent = HTML5ComponentFactory.createBrowserComponent(browser);

			// Only the restore path adds the component here; on the initial path the constructor's
			// displayContent does it.
			if (restore) {
				SwingTools.invokeLater(() -> {
					add(browserComponent.getComponent(), BorderLayout.CENTER);
					revalidate();
				});
				reloadHTMLPage();
			}
		} catch (Throwable t) {
			LogService.getRoot().log(Level.SEVERE, "Failed to create browser to display content panel", t);
			SwingTools.invokeLater(() -> {
				add(errorLabel, BorderLayout.CENTER);
				revalidate();
			});
		}
	}

	/**
	 * Reloads the HTML page.
	 */
	private void reloadHTMLPage() {
		if (browser == null) {
			return;
		}
		if (BrowserUtilities.WEBAPP_DEVELOPMENT_ACTIVATED) {
			// during development the webapp is loaded from the source folder with live reload
			browser.mainFrame().ifPresent(f -> f.loadUrl("livereload://../extension-process-defined-operator/src/main/resources/" +
					indexPath));
		} else {
			browser.mainFrame().ifPresent(f -> f.loadUrl("resources://" + indexPath));
		}
	}
}
