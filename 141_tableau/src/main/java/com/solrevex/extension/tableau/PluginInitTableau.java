package com.solrevex.extension.tableau;

import com.solrevex.SolreVex;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.extension.tableau.api.ApiVersion;
import com.solrevex.extension.tableau.api.LibraryLoader;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;

import java.security.GeneralSecurityException;
import java.util.logging.Level;

/**
 * Plugin entry point. Its static initializer runs the installation check when the class is first
 * loaded, before any init hook is called.
 */
public final class PluginInitTableau {

	static {
		// verify the installation of the extension and all code that is involved in running the extension.
		verifyInstallation();
	}

    private PluginInitTableau() {
    }

    /**
     * Touching LibraryLoader.INSTANCE runs native library detection on first use. A UserError is
     * only logged, so plugin start goes on without a usable Tableau API.
     */
    public static void initPlugin() throws UserError {
        // Make sure the Tableau Extension API is loaded properly and supported
        try {
            ApiVersion version = LibraryLoader.INSTANCE.getApiVersion();
            LogService.getRoot().info("Detected Tableau API version: " + version);
            LibraryLoader.logEnvVariables(Level.INFO);
        } catch (UserError e) {
            LogService.getRoot().severe("SolreVex cannot detect installed Tableau API. Please verify your installation!");
        }
    }

    public static void initGui(final MainFrame mainframe) {
    }

    public static void initFinalChecks() {
    }

    public static void initPluginManager() {
    }

    /**
     * If this returns {@code true}, the tree structure should be attached to a root folder instead
     * of the hidden root node.
     */
    public static Boolean useExtensionTreeRoot() {
        // Always false, so the tree attaches to the hidden root node.
        return false;
    }
    
    /**
	 * Verify the installation of the extension and all code that is involved in running the extension including this
	 * init class.
	 */
	public static void verifyInstallation() {
		try {
			// Checks the runtime class of the registered license manager, the core, this class and
			// the professional init class. A GeneralSecurityException is rethrown unchecked, so a
			// failure here makes loading this class fail.
			JarVerifier
					.verify(((Object) LicenseManagerRegistry.INSTANCE.get()).getClass(), SolreVex.class,
							PluginInitTableau.class, PluginInitProfessional.class);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
    }

}
