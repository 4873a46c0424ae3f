/*
 * Registers the OAuth client connection type with the host application. initPlugin runs three
 * steps: it registers the connection handler, loads additional OAuth providers along with the
 * combined value provider handler, and registers the flow service. initGui adds the Swing
 * configuration panels for the connection type and for the value provider type. Both registrations
 * go into shared singleton registries under the same type id, because
 * CombinedOauthValueProviderHandler.TYPE reuses OAuthClientConnectionHandler.TYPE.
 */
package com.solrevex.extension.oauth.providers;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.gui.ValueProviderGUIRegistry;
import com.solrevex.connection.oauth.provider.OAuthProviderDiscovery;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.oauth.providers.connection.CombinedOauthValueProviderHandler;
import com.solrevex.extension.oauth.providers.connection.OAuthClientConnectionHandler;
import com.solrevex.extension.oauth.providers.connection.OAuthFlowServiceImpl;
import com.solrevex.extension.oauth.providers.connection.OAuthFlowServiceRegistry;
import com.solrevex.extension.oauth.providers.gui.CombinedOAuthValueProviderGUI;
import com.solrevex.extension.oauth.providers.gui.OAuthClientConnectionGUIProvider;
import com.solrevex.gui.MainFrame;
import com.solrevex.tools.LogService;
import com.solrevex.tools.plugin.Plugin;

import java.util.logging.Level;

public final class PluginInitOAuthProviders {

    private PluginInitOAuthProviders() {
    }

    public static void initPlugin() {
        LogService.getRoot().fine("PluginInitOAuthProviders: Starting initialization");

        registerConnectionHandler();
        registerOAuthProviders();
        registerOAuthFlowService();

        LogService.getRoot().fine("PluginInitOAuthProviders: Initialization complete");
    }

    private static void registerConnectionHandler() {
        // A failure here is logged as severe and swallowed, so initPlugin still goes on to load
        // providers and register the flow service even when the handler is missing from the
        // registry.
        try {
            // initialize only sets the handler's initialized flag; the handler creates its
            // validator, tester and factory lazily on first use.
            OAuthClientConnectionHandler.INSTANCE.initialize();
            ConnectionHandlerRegistry.getInstance().registerHandler(OAuthClientConnectionHandler.INSTANCE);
            LogService.getRoot().fine("Registered OAuthClientConnectionHandler: " + OAuthClientConnectionHandler.TYPE);
        } catch (Exception e) {
            LogService.getRoot().log(Level.SEVERE, "Failed to register OAuthClientConnectionHandler", e);
        }
    }

    private static void registerOAuthProviders() {
        // Loads the additional providers through the plugin's major class loader. Later
        // instantiateProvider calls by type name, made by the validator, the flow service and the
        // value provider handler, depend on this step.
        OAuthProviderDiscovery.loadAdditionalProviders(Plugin.getMajorClassLoader());
        // The shared singleton is registered rather than a new instance, so callers of getInstance
        // work with the same object the registry holds.
        ValueProviderHandlerRegistry.getInstance().registerHandler(CombinedOauthValueProviderHandler.getInstance());
    }

    private static void registerOAuthFlowService() {
        // OAuthConnectionTester falls back to this registry when it was built without its own
        // service, which is how the handler's tester reaches the dialog-based flow.
        OAuthFlowServiceRegistry.INSTANCE.registerService(new OAuthFlowServiceImpl());
        LogService.getRoot().fine("Registered OAuthFlowServiceImpl");
    }

    /**
     * Both GUI registrations share one try block. If the first one throws, the value provider GUI
     * is not registered either, and the logged message names only the connection GUI provider.
     */
    public static void initGui(MainFrame mainFrame) {
        try {
            ConnectionGUIRegistry.INSTANCE.registerGUIProvider(
                new OAuthClientConnectionGUIProvider(),
                OAuthClientConnectionHandler.TYPE
            );
            LogService.getRoot().fine("Registered OAuthClientConnectionGUIProvider for type " + OAuthClientConnectionHandler.TYPE);

            // Register combined oauth value provider GUI
            ValueProviderGUIRegistry.INSTANCE.registerGUIProvider(
                    (owner, valueProvider, connectionInformation, mandatory) -> new CombinedOAuthValueProviderGUI()
                            .createConfigurationComponent(owner, valueProvider, connectionInformation, mandatory),
                    CombinedOauthValueProviderHandler.TYPE
            );
        } catch (Exception e) {
            LogService.getRoot().log(Level.SEVERE, "Failed to register OAuthClientConnectionGUIProvider", e);
        }
    }

    public static void initFinalChecks() {
    }

    public static void initPluginManager() {
    }
}
