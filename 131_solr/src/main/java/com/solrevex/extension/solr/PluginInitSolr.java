/*
 * Hooks the Solr extension into the host application. Loading the class first runs a signature
 * check on the jars of the listed classes. initPlugin registers the Solr connection configurator,
 * and initGui binds the Solr connection GUI to the type of the handler found under SOLR_NAMESPACE.
 * The other hooks do nothing or return a fixed value.
 */
package com.solrevex.extension.solr;

import com.solrevex.SolreVex;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.extension.solr.connection.SolrConnectionConfigurator;
import com.solrevex.extension.solr.connection.gui.SolrConnectionGUI;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;

import java.security.GeneralSecurityException;

/**
 * Initializes the Solr search engine extension.
 * 
 */
public class PluginInitSolr {

	public static final String SOLR_NAMESPACE = "solr";

	static {
		// Runs once when the class is loaded. A RuntimeException thrown here makes class
		// initialization fail, so none of the hooks can be called.
		verifyInstallation();
	}

	public static void verifyInstallation() {
		// make sure the jars are correctly signed, otherwise fail the initialization
		try {
			JarVerifier.verify(new Class[] { LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class, PluginInitSolr.class, PluginInitProfessional.class });
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public static Boolean useExtensionTreeRoot() {
		return false;
	}

	public static void initPlugin() {
		ConnectionAdapterHandler.registerHandler(new SolrConnectionConfigurator());
	}

	public static void initPluginManager() {}

	public static void initGui(MainFrame mainframe) {
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(SolrConnectionGUI::new, ConnectionAdapterHandler.getHandler(SOLR_NAMESPACE).getType());
	}

	public static void initFinalChecks() {}

}
