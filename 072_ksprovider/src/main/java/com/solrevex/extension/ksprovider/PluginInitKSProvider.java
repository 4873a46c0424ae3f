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
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SystemInfoUtilities;

import java.security.GeneralSecurityException;
import java.util.Set;
import java.util.logging.Level;

/**
 * Initializes the KS Provider plugin.
 *
 */
public final class PluginInitKSProvider {

    static {
        // Any exception here aborts class initialization, so every later use of this class fails
        // with an ExceptionInInitializerError or NoClassDefFoundError.
        try {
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
        // nothing to do
    }


    /**
     * Initializes the plugin.
     */
    public static void initPlugin() {
        // Headless runs and SolreVex licenses skip all engine settings, installer registration
        // and startup.
        if (SolreVex.getExecutionMode().isHeadless() || StudioConstraintsManager.isSolreVexLicense()) {
            LogService.getRoot().log(Level.FINE, "No ks engine required");
            return;
        }
        // The workspace sits under the user's SolreVex directory and is stored as an absolute
        // path string.
        Settings.setSetting("altair-library", "ks-engine-workspace-location", FileSystemService.getUserSolreVexDir().toPath().resolve("internal cache/ks-workspace").toAbsolutePath().toString());
        Settings.setSetting("altair-library", "ks-engine-host", "localhost");
        Settings.setSetting("altair-library", "ks-engine-port", "5478");
        // Only Windows and macOS get the bundled installer; other systems keep the handler's own
        // installation behaviour.
        if(Set.of(SystemInfoUtilities.OperatingSystem.WINDOWS, SystemInfoUtilities.OperatingSystem.OSX).contains(SystemInfoUtilities.getOperatingSystem())) {
            KSEngineInstallationHandler.INSTANCE.registerCustomInstaller(KSEngineTools.createBundledSystemSpecificInstaller());
        }
        // Settings and installer are set before this thread starts, so the bridge sees them when
        // it initializes without blocking the caller.
        ProgressThread progressThread = new ProgressThread("ks_provider.start_ks_engine") {
            @Override
            public void run() {
                KSEngineBridge.INSTANCE.initialize();
            }
        };
        // Indeterminate because initialize() reports no progress.
        progressThread.setIndeterminate(true);
        progressThread.start();
    }

    /**
     * Performs the final checks; nothing to do for this plugin.
     *
     */
    public static void initFinalChecks() {
    }

    /**
     * This plugin does not use the extension tree root.
     */
    public static Boolean useExtensionTreeRoot() {
        return false;
    }


    /**
     * Registers the query debug dialog in the help menu when developer tools are shown.
     */
    public static void initGui(MainFrame mainframe) {
        // The debug dialog is only added to the help menu when developer tools are shown.
        if (DeveloperTools.shouldDeveloperToolsBeShown()) {
            KSQueryDebugDialog.registerInHelpMenu(mainframe);
        }
    }

    /**
     * This plugin does not register an {@link com.solrevex.gui.tools.dialogs.AboutBox}
     */
    public static Boolean showAboutBox() {
        return false;
    }

    /**
     * Nothing to do for the plugin manager.
     */
    public static void initPluginManager() {
    }
}
