package com.solrevex.extension.solr;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.extension.solr.connection.SolrConnectionConfigurator;
import com.solrevex.extension.solr.connection.gui.SolrConnectionGUI;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;

import java.security.GeneralSecurityException;

/**
 * Bundles initialization as well as optional extension initialization/finalization methods.
 */
public class PluginInitSolr {

    /** the namespace used by this extension */
    public static final String SOLR_NAMESPACE = "solr";
    /**
     * Set by initPlugin and read by initGui, so initPlugin has to run before initGui.
     */
    private static SolrConnectionConfigurator solrHandler;

    static {
        // Runs once when the class is loaded, so verification happens before any plugin hook can
        // be called.
        verifyInstallation();
    }

    /**
     * Initializes the plugin.
     */
    public static void initPlugin() {
        solrHandler = new SolrConnectionConfigurator();
        ConnectionHandlerRegistry.getInstance().registerHandler(solrHandler);
    }

    /**
     * Initializes the GUI.
     */
    public static void initGui(MainFrame mainframe) {
        // Uses the handler type set in initPlugin; if initPlugin has not run yet, solrHandler is
        // null and this line throws.
        ConnectionGUIRegistry.INSTANCE.registerGUIProvider(SolrConnectionGUI::new, solrHandler.getType());
     }

    /**
     * Executes the remaining (optional) part of the initialization.
     */
    public static void initFinalChecks() {
    }

    public static void initPluginManager() {
    }

    public static void verifyInstallation() {
        try {
            JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class, PluginInitSolr.class, PluginInitProfessional.class);
        } catch (GeneralSecurityException e) {
            // Wraps the checked exception so it can leave the static initializer, where it turns
            // into a class initialization error.
            throw new RuntimeException(e);
        }
    }

    /**
     * If true the plugin uses its own root tree element. If false it gets added as a sub tree below the new extensions
     * and plugin root element.
     */
    public static Boolean useExtensionTreeRoot() {
        return false;
    }

}
