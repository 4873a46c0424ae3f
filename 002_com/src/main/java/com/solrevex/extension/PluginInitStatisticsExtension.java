/*
 * Registers the statistics extension with the license manager and declares its release history,
 * then hands the newest version from that history to the manager. The remaining static hooks
 * either do nothing or return fixed values: true for the about box and null for the operator
 * stream. The product name is the shared key for both licensing calls. The product information
 * built at class load binds that name to a public key read from the classpath.
 */
package com.solrevex.extension;

import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.license.VersionHistory;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.SplashScreen;
import com.solrevex.gui.tools.VersionNumber;

import java.io.InputStream;
import java.text.ParseException;
import java.util.Properties;

public class PluginInitStatisticsExtension {

    /**
     * Identification used for license checks.
     */
    public static final String PRODUCT_NAME = "rmx_statistics";

    /**
     * Built once when the class is initialized, so the key resource stream is opened then, not
     * when initPlugin runs.
     */
    public static final ProductInformation PRODUCT_INFORMATION = new ProductInformation(PRODUCT_NAME,
            PluginInitStatisticsExtension.class.getResourceAsStream("/com/elnoza/license/owc.publicKey"));

    public static void initPlugin() {
        // Runs outside the try, so the parameters are registered even when building the history
        // throws.
        LicenseManager.registerParameters(PRODUCT_NAME);

        try {
            // The entries are added in an instance initializer of an anonymous subclass; if any
            // step in this try throws ParseException, manageProduct is never reached.
            VersionHistory history = new VersionHistory() {

                {
                    put(new VersionNumber(1, 0), "2015-08-10");
                    put(new VersionNumber(1, 0, 1), "2015-08-27");
                    put(new VersionNumber(1, 1, 0), "2015-09-06");
                    put(new VersionNumber(1, 1, 1), "2015-11-14");
                    put(new VersionNumber(1, 2, 0), "2015-11-28");
                    put(new VersionNumber(1, 3, 0), "2016-02-13");
                    put(new VersionNumber(1, 3, 1), "2016-02-22");
                    put(new VersionNumber(1, 3, 3), "2017-04-03");
                    put(new VersionNumber(2, 3, 423), "2020-04-15");

                }
            };

            // The version passed on is read from the history itself, so it follows whatever
            // entries are declared above.
            VersionNumber currentVersion = history.getLatestVersion();
            LicenseManager.manageProduct(PRODUCT_INFORMATION, currentVersion, history);
        } catch (ParseException e) {
            // ignore
        }
    }


    public static Boolean showAboutBox() {
        return true;
    }

    public static void initSplashTexts(SplashScreen splashScreen) {
        // do nothing
    }

    public static void initAboutTexts(Properties aboutBoxProperties) {
        // do nothing
    }

    public static InputStream getOperatorStream(ClassLoader loader) {
        return null;
    }

    public static void initGui(MainFrame mainframe) {
        // do nothing
    }

    public static void initFinalChecks() {
        // do nothing
    }

    public static void initPluginManager() {
        // do nothing
    }
}
