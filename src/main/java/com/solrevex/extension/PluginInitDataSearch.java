/*
 * Sets up the Data Search extension. Loading the class first passes a set of classes to a jar
 * verifier. initPlugin then registers a connection configurator, a server URL parameter, a
 * resource source and a sample repository with the host application's registries. The remaining
 * static hooks either return fixed answers or do nothing, so initPlugin is the only lifecycle call
 * that changes any state.
 */
package com.solrevex.extension;

import com.solrevex.SolreVex;
import com.solrevex.extension.datasearch.tableupload.DataSearchConnectionConfigurator;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.resource.ResourceRepository;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.ResourceSource;
import com.solrevex.tools.Tools;
import com.solrevex.tools.config.ConfigurationManager;

import java.security.GeneralSecurityException;

/**
 * Initializes the Data Search extension.
 */
public final class PluginInitDataSearch {

    public static final String PROPERTY_SERVER_URL = "solrevex.data_search.url";
    public static final String PROPERTY_FETCH_REPO_URL = "gui.action.Fetch.label";

    static {
        // Runs once when the class is loaded, before any hook can be called. A failure here
        // surfaces as an ExceptionInInitializerError, and the class cannot be used afterwards.
        verifyInstallation();
    }

    public static void verifyInstallation() {
        try {
            JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class, PluginInitDataSearch.class, PluginInitDataSearch.class);
        } catch (GeneralSecurityException e) {
            // Wraps the checked exception so the failure can leave the static initializer, which
            // is not allowed to throw checked exceptions.
            throw new RuntimeException(e);
        }
    }

    public static void initPlugin() {

        // register configurator
        ConfigurationManager.getInstance().register(new DataSearchConnectionConfigurator());

        // Registered under the PROPERTY_SERVER_URL key, with the third argument as its default
        // value.
        ParameterService.registerParameter(new ParameterTypeString(
                PROPERTY_SERVER_URL,
                "The server URL",
                "http://search-server.example"));

        // add further resources (like help files)
        Tools.addResourceSource(new ResourceSource(
                PluginInitDataSearch.class.getClassLoader(),
                "com/solrevex/extension/datasearch/"));

        // register repository
        Repository repository = new ResourceRepository("Data Search Extension Samples", "data_samples", false, false);
        RepositoryManager.getInstance(null).addRepository(repository);
    }

    public static void initGui(MainFrame mainframe) {
    }

    public static void initFinalChecks() {
    }

    public static void initPluginManager() {
    }

    public static Boolean useExtensionTreeRoot() {
        return true;
    }

    public static Boolean showAboutBox() {
        return false;
    }
}
