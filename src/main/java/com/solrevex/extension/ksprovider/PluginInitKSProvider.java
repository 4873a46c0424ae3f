/*
 * Configures and starts the KS engine connection when the plugin loads, and supplies the plugin
 * hooks the host calls. A static initializer verifies the jars of several classes, and a failure
 * there makes the class fail to load. initPlugin acts only with a GUI and without a SolreVex
 * license. It writes the workspace and host settings and registers a preinstalled runner on
 * Windows and macOS. It then starts a background progress thread that chooses a port with
 * getEnginePort, stores it, and initializes the bridge. initGui adds the query debug dialog to the
 * help menu when developer tools are shown.
 */
package com.solrevex.extension.ksprovider;

import com.altair.ks_engine.bridge.KSEngineBridge;
import com.altair.ks_engine.bridge.KSEngineInstallationHandler;
import com.altair.ks_engine.util.KSEngineTools;
import com.solrevex.SolreVex;
import com.solrevex.altair.license.StudioConstraintsManager;
import com.solrevex.extension.ksprovider.gui.KSQueryDebugDialog;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.settings.Settings;
import com.solrevex.tools.DeveloperTools;
import com.solrevex.tools.DirectoryService;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SystemInfoUtilities;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

/**
 * Provider for the Knowledge Seeker Engine
 *
 */
public final class PluginInitKSProvider {

    static {
        try {
            // A GeneralSecurityException is rethrown unchecked inside a static initializer. Java
            // turns that into ExceptionInInitializerError, and the class cannot be used
            // afterwards.
            JarVerifier.verify(new Class[]{
                    StudioConstraintsManager.getInstance().getClass(),
                    LicenseManagerRegistry.INSTANCE.get().getClass(),
                    SolreVex.class,
                    PluginInitProfessional.class,
                    PluginInitKSProvider.class
            });
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private PluginInitKSProvider() {
        // hidden
    }

    /**
     * System property that can fix the engine port; a value that parses as an integer skips the
     * free-port search.
     */
    private static final String PROPERTY_KSENGINE_PORT = "altair.ksengine.port";

    /**
     * Used both as the stored host setting and as the host probed for a free port.
     */
    private static final String KS_ENGINE_HOST = "localhost";

    /**
     * Init of the KS provider plugin
     */
    public static void initPlugin() {
        // The engine is set up only with a GUI and without a SolreVex license; all other cases
        // just log at FINE.
        if (!SolreVex.getExecutionMode().isHeadless() && !StudioConstraintsManager.isSolreVexLicense()) {
            // The workspace is a subdirectory of the internal cache directory, stored as an
            // absolute path string.
            Settings.setSetting("altair-library",
                    "ks-engine-workspace-location", DirectoryService
                            .resolveInternalCacheDir("ks-workspace").toAbsolutePath().toString());
            Settings.setSetting("altair-library",
                    "ks-engine-host", KS_ENGINE_HOST);
            // Only Windows and macOS get the preinstalled runner; other systems skip registration.
            // If registration fails, a warning is logged and startup continues.
            if (Set.of(SystemInfoUtilities.OperatingSystem.WINDOWS, SystemInfoUtilities.OperatingSystem.OSX)
                    .contains(SystemInfoUtilities.getOperatingSystem())) {
                try {
                    KSEngineInstallationHandler.INSTANCE
                            .registerCustomInstaller(KSEngineTools.createPreinstalledSystemSpecificRunner());
                } catch (IOException e) {
                    LogService.getRoot().log(Level.WARNING, "Failed to register preinstalled engine", e);
                }
            }
            // The port search and bridge start run on a separate indeterminate progress thread, so
            // initPlugin returns as soon as the thread has started.
            ProgressThread progressThread = new ProgressThread("ks_provider.start_ks_engine") {

                @Override
                public void run() {
                    // The port setting is written before initialize is called on the same thread,
                    // so it is already stored when the bridge starts.
                    Settings.setSetting("altair-library",
                            "ks-engine-port", getEnginePort());
                    KSEngineBridge.INSTANCE.initialize();
                }
            };
            progressThread.setIndeterminate(true);
            progressThread.start();
        }else{
            LogService.getRoot().log(Level.FINE, "No ks engine required");
        }
    }

    /**
     * Init of the KS provider plugin gui
     */
    public static void initGui(final MainFrame mainframe) {
        if (DeveloperTools.shouldDeveloperToolsBeShown()) {
            KSQueryDebugDialog.registerInHelpMenu(mainframe);
        }
    }

    /**
     * Final checks of the plugin
     */
    public static void initFinalChecks() {
        // nothing to do
    }

    /**
     * Init of the plugin manager
     */
    public static void initPluginManager() {
        // nothing to do
    }

    /**
     * Flag if the about box should be displayed
     */
    public static Boolean showAboutBox() {
        return false;
    }


    /**
     * Flag if the extension tree root should be used
     */
    public static Boolean useExtensionTreeRoot() {
        return false;
    }

    /**
     * Searches and returns the port number that should be assigned to the KS engine
     *
     * @return the port number as a String. Must be convertible to an integer value.
     */
    private static String getEnginePort() {
        String enginePort = null;
        String fixedEnginePort = System.getProperty(PROPERTY_KSENGINE_PORT);
        if (fixedEnginePort != null) {
            try {
                // The parse only validates the value, and the result is discarded. A blank or
                // whitespace-only property becomes null after trimming, and parseInt(null) throws
                // NumberFormatException, so it counts as corrupted.
                Integer.parseInt(StringUtils.trimToNull(fixedEnginePort));
                LogService.getRoot()
                        .log(Level.INFO, "Fixed port " + fixedEnginePort + " supplied for KS engine");
                enginePort = fixedEnginePort;
            } catch (NumberFormatException e) {
                LogService.getRoot()
                        .log(Level.WARNING, "Corrupted fixed port " + fixedEnginePort + " for KS engine supplied, ignoring");
                // Clearing the value sends control into the range search below.
                fixedEnginePort = null;
            }
        }
        if (fixedEnginePort == null) {
            int rangeStartPort = 5479;
            int rangeLength = 20;
            // floorMod keeps the start index in 0..19 even when the hash is negative. For example,
            // a hash of -7 gives index 13, so probing begins at 5492 within the range 5479..5498.
            int startIndex = Math.floorMod(SolreVex.getLongDisplayVersion().hashCode(), rangeLength);
            int port = KSEngineTools.findFreePort(KS_ENGINE_HOST, rangeStartPort, rangeLength, startIndex);
            // A negative result means no free port was found. The port at the start index is used
            // anyway, e.g. index 13 gives 5492, even though it may be occupied.
            if (port < 0) {
                port = rangeStartPort + startIndex;
                LogService.getRoot().log(Level.WARNING, "No free port for KS engine found in range [" + rangeStartPort
                        + ", " + (rangeStartPort + rangeLength - 1) + "], taking " + port);
            } else {
                LogService.getRoot().log(Level.FINE, "Found free port " + port + " for KS engine");
            }
            enginePort = String.valueOf(port);
        }
        return enginePort;
    }
}
