/*
 * Entry points for the CTA plugin: a static block passes the jars of the license, core and
 * extension classes to JarVerifier when the class loads. Only initFinalChecks does work: it marks
 * the CTA system live, registers visualizations, starts the scheduler and adds the scheduler's
 * shutdown to ShutdownHooks.
 */
package com.solrevex.extension.cta;

import com.solrevex.SolreVex;
import com.solrevex.altair.license.StudioConstraintsManager;
import com.solrevex.extension.browser.PluginInitBrowser;
import com.solrevex.extension.cta.gui.CTAVisualizationRegistrar;
import com.solrevex.extension.cta.tools.CallToActionScheduler;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.tools.ShutdownHooks;
import com.solrevex.tools.usagestats.CtaEventAggregator;

import java.security.GeneralSecurityException;

/**
 * Initializes the CTA plugin.
 */
public final class PluginInitCta {

	static {
		// verify the jars of the license, core and extension classes
		try {
			JarVerifier.verify(new Class<?>[]{
					StudioConstraintsManager.getInstance().getClass(),
					LicenseManagerRegistry.INSTANCE.get().getClass(),
					SolreVex.class,
					PluginInitProfessional.class,
					PluginInitBrowser.class,
					PluginInitCta.class});
		} catch (GeneralSecurityException e) {
			// A verification failure is rethrown unchecked, so class initialization fails and none
			// of these entry points can run.
			throw new RuntimeException(e);
		}
	}

	private PluginInitCta(){
		// do not instantiate
	}

	public static void initPlugin() {

	}

	public static void initGui(MainFrame mainframe) {

	}

	public static void initFinalChecks() {
		CtaEventAggregator.INSTANCE.setCtaSystemLive();
		CTAVisualizationRegistrar.register();
		CallToActionScheduler.INSTANCE.init();
		// The shutdown is added after init, so the scheduler this method started is the one it
		// stops.
		ShutdownHooks.addShutdownHook(CallToActionScheduler.INSTANCE::shutdown);
	}

	public static void initPluginManager() {

	}

	public static Boolean showAboutBox() {
		return false;
	}

	public static Boolean useExtensionTreeRoot() {
		return false;
	}
}
