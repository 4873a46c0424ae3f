package com.solrevex.extension.animated_plots;

import com.solrevex.SolreVex;
import com.solrevex.extension.animated_plots.gui.ImagePreviewRenderer;
import com.solrevex.extension.browser.PluginInitBrowser;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.repository.gui.IconProvider;
import com.solrevex.repository.gui.OpenBinaryEntryActionRegistry;
import com.solrevex.repository.gui.OpenBinaryEntryCallback;
import com.solrevex.repository.gui.RepositoryEntryIconRegistry;

import java.security.GeneralSecurityException;

/**
 * Extension entry point; the initPlugin, initFinalChecks and initPluginManager hooks do nothing
 * here.
 */
public class PluginInitAnimatedPlots {

	private PluginInitAnimatedPlots(){}

	public static void initPlugin() {
	}

	public static void initGui(MainFrame mainframe) {
	    // opened GIF and PNG entries are shown in a selected tab of the result area
	    OpenBinaryEntryCallback showPreview = x -> mainframe.getResultDisplay().setSelectedComponent(
	            mainframe.getResultDisplay().add(x.getName(), new ImagePreviewRenderer().getVisualizationComponent(x, null)));

	    // register callback for opening a new result visualizer
	    OpenBinaryEntryActionRegistry.getInstance()
	        .registerCallback("gif", showPreview);

	    // provide an icon
	    RepositoryEntryIconRegistry.getInstance()
	        .registerCallback("gif", (IconProvider) () -> "presentation_chart.png");

		// PNG entries open in the same static preview as GIF entries but get their own icon.
		OpenBinaryEntryActionRegistry.getInstance()
	        .registerCallback("png", showPreview);

	    // provide an icon
	    RepositoryEntryIconRegistry.getInstance()
	        .registerCallback("png", (IconProvider) () -> "chart_pie.png");
	}

	public static void initFinalChecks() {
	}

	public static void initPluginManager() {
	}

	static {
		// Runs once when the class loads, so a failed check stops the class from initializing
		// before any init hook can run.
		verifyInstallation();
	}

	// verifies that the JARs containing the listed classes are not tampered with
	public static void verifyInstallation() {
		try {
			JarVerifier.verify(new Class[] {
					LicenseManagerRegistry.INSTANCE.get().getClass(),
					SolreVex.class,
					PluginInitAnimatedPlots.class,
					PluginInitBrowser.class
			});
		} catch (GeneralSecurityException e) {
			// Wrapped as unchecked so the failure can leave the static initializer.
			throw new RuntimeException(e);
		}
	}
}
