package com.solrevex.extension.splunk;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.gui.DefaultConnectionGUIProvider;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.extension.splunk.operator.splunk.SplunkConfigurator;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.splunk.HttpService;
import com.splunk.SSLSecurityProtocol;

import java.security.GeneralSecurityException;

/**
 * Class to register all plugin components.
 */
public final class PluginInitSplunk {

    /**
     * Namespace for the Splunk configurator.
     */
    public static final String NAMESPACE = SplunkConfigurator.TYPE_ID;

    private static SplunkConfigurator splunkHandler;

    public static final String SPLUNK = "splunk";

    static {
        // Runs when the class is first loaded, so a failed integrity check stops the class from
        // loading and no entry point can run.
        verifyInstallation();
    }

    private PluginInitSplunk() {
        // utility class
    }

    /**
     * SolreVex Splunk extension entry point.
     */
    public static void initPlugin() {
        // Enable TLSv1.2 only.
        HttpService.setSslSecurityProtocol(SSLSecurityProtocol.TLSv1_2);

        // register the Splunk connection configurator
        splunkHandler = new SplunkConfigurator();
        // initGui reads this field, so initPlugin must run before initGui or initGui throws a
        // NullPointerException.
        ConnectionHandlerRegistry.getInstance().registerHandler(splunkHandler);
    }

    /**
     * Registers the connection configurators GUI.
     *
     * @param mainframe
     *         the application's main frame, ignored
     */
    public static void initGui(final MainFrame mainframe) {
        // The GUI provider is keyed by the same type id the handler was registered with in
        // initPlugin.
        ConnectionGUIRegistry.INSTANCE.registerGUIProvider(new DefaultConnectionGUIProvider(), splunkHandler.getType());
    }

    /**
     * A plugin entry point that is executed after all plugins are initialized.
     */
    public static void initFinalChecks() {}

    /**
     * A plugin entry point needed for old plugin GUI setup.
     */
    public static void initPluginManager() {
        // do nothing
    }

    /**
     * Verifies that the plugin is correctly installed with an official certificate.
     *
     * @throws RuntimeException
     *         if integrity of the plugin could not be verified
     */
    public static void verifyInstallation() {
        try {
            // All four classes are checked in one call; if any of them fails verification, the
            // plugin does not start.
            JarVerifier.verify(
                    LicenseManagerRegistry.INSTANCE.get().getClass(),
                    SolreVex.class,
                    PluginInitSplunk.class,
                    PluginInitProfessional.class
            );
        } catch (GeneralSecurityException e) {
            // The checked exception is wrapped because this method is called from the static
            // initializer.
            throw new RuntimeException(e);
        }
    }

    public static Boolean useExtensionTreeRoot() {
        return false;
    }
}
