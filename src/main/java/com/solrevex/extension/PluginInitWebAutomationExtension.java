package com.solrevex.extension;

import com.elnoza.gui.connections.RestConnectionGUI;
import com.elnoza.io.http.HttpConnectionManager;
import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.license.VersionHistory;
import com.elnoza.metadata.JSONWriterDataContextMetaData;
import com.elnoza.objects.JSONWriterDataContextObject;
import com.elnoza.rest.RestConnectionConfigurator;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.SplashScreen;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.operator.ports.metadata.MetaDataFactory;

import java.io.InputStream;
import java.text.ParseException;
import java.util.Properties;

/**
 * Holds the entry points the SolreVex plugin loader calls by name. initPlugin runs in both
 * client and worker processes, and the GUI hooks run only in the client.
 */
public class PluginInitWebAutomationExtension {

    public static final String PRODUCT_NAME = "rmx_webautomation";

    /**
     * The key is loaded when the class initializes. getResourceAsStream returns null if the
     * resource is absent.
     */
    public static final ProductInformation PRODUCT_INFORMATION = new ProductInformation(PRODUCT_NAME,
            PluginInitWebAutomationExtension.class.getResourceAsStream("/com/elnoza/license/owc.publicKey"));

    /**
     * This method is called generally at the very beginning. It should be used to initialize things
     * in the client process as well as in the worker process. Hence, this method should set up
     * simple things like simple registry managers as e.g. the {@link IOObjectMetaData}. MUST NOT
     * touch the Gui.
     */
    public static void initPlugin() {
        
        // These registrations live here rather than in initGui so that worker processes without a
        // GUI can also resolve REST connections.
        MetaDataFactory.registerIOObjectMetaData(JSONWriterDataContextObject.class, JSONWriterDataContextMetaData.class);
        HttpConnectionManager.init();
        // initGui registers its GUI provider under the type of this same INSTANCE.
        ConnectionAdapterHandler.registerHandler(RestConnectionConfigurator.INSTANCE);
        LicenseManager.registerParameters(PRODUCT_NAME);

        try {
            // Anonymous subclass filled by an instance initializer. Each entry maps a version to a
            // release date string.
            VersionHistory history = new VersionHistory() {

                {
                    put(new VersionNumber(1, 0), "2015-08-10");
                    put(new VersionNumber(2, 3, 423), "2020-04-15");
                    put(new VersionNumber(2, 5), "2020-10-19");
                    put(new VersionNumber(2, 5, 1), "2020-11-02");
                    put(new VersionNumber(2, 5, 2), "2020-11-06");
                    put(new VersionNumber(2, 5, 4), "2020-11-23");
                }
            };
            // The current version is taken from this table, so each release needs its entry added
            // above.
            final VersionNumber currentVersion = history.getLatestVersion();
            LicenseManager.manageProduct(PRODUCT_INFORMATION, currentVersion, history);

        } catch (ParseException pe) {
        }

    }

    /**
     * This method is called in the client process only, i.e. when SolreVex Studio is started or
     * when the GUI is needed for other reasons. Hence, here (and only here) it is allowed to do
     * anything with the Gui while initializing things.
     */
    public static void initGui(final MainFrame mainframe) {
        
        /*
         * call registerGUIProvider with a supplier of the gui
         */
        ConnectionGUIRegistry.INSTANCE.registerGUIProvider(RestConnectionGUI::new, RestConnectionConfigurator.INSTANCE.getType());

    }

    /**
     * This method is called at the very end of the initialization of the plugin.
     */
    public static void initFinalChecks() {}

    /**
     * This method is called in the client process only, i.e. when SolreVex Studio is started or
     * when the GUI is needed for other reasons. Hence, here (and only here) it is allowed to do
     * anything with the Marketplace while initializing things.
     */
    public static void initPluginManager() {}

    /**
     * This method is called in the client process only, i.e. when SolreVex Studio is started or
     * when the GUI is needed for other reasons. Hence, here (and only here) it is allowed to use
     * the SplashScreenProvider.
     */
    public static void initSplashTexts(final SplashScreen splashScreen) {}

    /**
     * This method is called when the about box is created.
     */
    public static void initAboutTexts(final Properties aboutBoxProperties) {}

    public static Boolean showAboutBox() {
        return Boolean.TRUE;
    }

    /**
     * @param loader
     *            the class loader of the plugin
     * @return always {@code null}
     */
    public static InputStream getOperatorStream(ClassLoader loader) {
        return null;
    }
}
