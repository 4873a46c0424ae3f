/*
 * Shows a decision tree as an HTML5 page inside an embedded browser and keeps the page's root
 * element sized to this Swing panel. When the browser is created, a Java callback object built
 * from the two suppliers is registered under the JavaScript name "rm_idt_api", so script on the
 * page can call back into Java. Sizes are pushed by running JavaScript on every panel resize and
 * after every finished page load. startGUI loads the page and attaches the load listener, so it
 * has to run before sizes follow loads.
 */
package com.solrevex.extension.interactivity.gui.decisiontree.steps.html5;

import com.altair.ks_engine.bridge.exception.KSEngineWorkspaceInvalidNameException;
import com.solrevex.extension.browser.gui.BrowserPanel;
import com.solrevex.extension.browser.util.BrowserUtilities;
import com.solrevex.extension.interactivity.gui.decisiontree.DecisionTreeConfiguration;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardCallback;
import com.solrevex.tools.LogService;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * Panel for fancy output of {@link com.solrevex.extension.interactivity.gui.decisiontree}.
 * <p>
 * 
 * Lives in the {@link ResultsStep}.
 * 
 */
public class InteractiveDecisionTreePanel extends BrowserPanel {

	/**
	 * Read through get() only when used, for example for the workspace name in the error log, so
	 * the value the controller holds at that moment is used.
	 */
	private final Supplier<DecisionTreeConfiguration> configSupplier;
	private final Supplier<InteractiveWizardCallback> callbackSupplier;

	public InteractiveDecisionTreePanel(Supplier<DecisionTreeConfiguration> configSupplier, 
										Supplier<InteractiveWizardCallback> callbackSupplier) {
		this.configSupplier = configSupplier;
		this.callbackSupplier = callbackSupplier;
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				updateDimensions();
			}
		});
	}

	@Override
	protected Browser createBrowser() {
		Browser myBrowser = createBrowser(false);
		try {
			BrowserUtilities.registerJavaCallbackObject(myBrowser, "rm_idt_api",
					new CallbackAdapterDecisionTree(configSupplier, callbackSupplier));
		} catch (KSEngineWorkspaceInvalidNameException e) {
			// Registration failure is only logged; the browser is still returned, so the page
			// loads without the callback object.
			LogService.getRoot().log(Level.SEVERE,
					"Failed to access workspace " + configSupplier.get().getWorkspaceName(), e);
		}
		return myBrowser;
	}

	@Override
	protected String getIndexPath() {
		return "com/solrevex/extension/resources/html5/interactive-decision-tree/index.html";
	}

	@Override
	protected String getLogPrefix() {
		return "Interactive Decision Tree";
	}

	@Override
	protected String getDevelopmentLiveReloadLookupPath() {
		return "livereload://extensions/solrevex-extension-interactivity/src/main/resources/";
	}

	void startGUI() {
		updateBrowser(false);
		// Re-sizes the root element after each finished load, including reloads. The controller
		// calls startGUI once per panel, so only one listener is attached.
		getBrowser().navigation().on(LoadFinished.class, event -> updateDimensions());
	}
	
	void reloadBrowserContent() { reloadHTMLPage(true); }
	
	Supplier<Browser> getBrowserSupplier() { return this::getBrowser; }
	
	private void updateDimensions() {
		// The root is made 8 px narrower and 16 px lower than the panel; a 800x600 panel gives a
		// 792x584 root.
		double width = getSize().getWidth() - 8;
		double height = getSize().getHeight() - 16;

		// Casting to int truncates any fractional pixels before they are formatted into the style
		// string.
		executeJavascript(String.format(
				"document.getElementById('root').setAttribute(\"style\",\"width:%spx;height:%spx\");", (int) (width),
				(int) (height)));
	}

	private void executeJavascript(final String js) {
		final Browser browser = getBrowser();
		// A resize can fire before a browser exists; then, or when there is no main frame, no
		// script runs.
		if (browser != null) {
			browser.mainFrame().ifPresent(frame -> frame.executeJavaScript(js));
		}
	}
}
