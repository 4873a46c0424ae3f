package com.solrevex.extension.blending;

import com.solrevex.SolreVex;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;

import java.security.GeneralSecurityException;

/**
 * Only static hooks; the private constructor prevents instances.
 */
public final class PluginInitBlending {

    private PluginInitBlending() {
        // cannot instantiate, do nothing.
    }

    /**
     * This method is called upon plug-in initialization time.
     */
    public static void initPlugin() {
    }

    /**
     * This method is called when the plugin GUI is initialized.
     */
    public static void initGui(final MainFrame mainframe) {
    }

    /**
     * This method is called when all plugins are loaded (after initPlugin) but before the GUI
     * start, i.e., {@link #initGui(MainFrame)}.
     */
    public static void initFinalChecks() {
    }

    /**
     * This method is called to initialize the PluginManager which can be used to modify dynamically the
     * state of Extension (activation of other extensions, etc)
     */
    public static void initPluginManager() {
    }

    /**
     * Should the about box be shown for this plugin
     */
    public static Boolean showAboutBox() {
        return false;
    }

    /**
     * Should the extension have a root operator for the Extension Tree
     */
    public static Boolean useExtensionTreeRoot() {
        return false;
    }

    static {
        // Runs once when the class is first loaded, checking the license registry, core,
        // professional and this plugin classes together.
        try {
            JarVerifier.verify(new Class[]{LicenseManagerRegistry.INSTANCE.get().getClass(),
                    SolreVex.class, PluginInitProfessional.class,
                    PluginInitBlending.class});
        } catch (GeneralSecurityException e) {
            // Wrapping the checked exception makes class loading fail, so no hook in this class
            // can run after a failed check.
            throw new RuntimeException(e);
        }
    }
}
