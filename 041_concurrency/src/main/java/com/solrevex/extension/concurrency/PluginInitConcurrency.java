package com.solrevex.extension.concurrency;

import com.solrevex.SolreVex;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;

import java.security.GeneralSecurityException;

public class PluginInitConcurrency {

    static {
        try {
            // Runs once, when the class is first initialized. Every init hook below depends on the
            // license manager, SolreVex, PluginInitProfessional and this class passing the jar
            // check.
            JarVerifier.verify(new Class[] { LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
                PluginInitProfessional.class,
                PluginInitConcurrency.class });
        } catch (GeneralSecurityException e) {
            // An unchecked exception thrown here makes class initialization fail, so no method of
            // this class can be called afterwards.
            throw new RuntimeException(e);
        }
    }

    private PluginInitConcurrency() {
        // private constructor
    }

    /** This method is called upon plug-in initialization, i.e. when Altair SolreVex has
     * been started, but before the GUI is actually created. */
    public static void initPlugin() {};

    /** This method is called upon initialization of the GUI. */
    public static void initGui(MainFrame mainframe) {}

    public static void initFinalChecks() {};

    public static void initPluginManager() {};

    /** Defines whether to show the about window */
    public static Boolean showAboutBox() {
        return false;
    };

    /** Indicates if the item should be added to the extensions menu. */
    public static Boolean useExtensionTreeRoot() {
        return false;
    };
}
