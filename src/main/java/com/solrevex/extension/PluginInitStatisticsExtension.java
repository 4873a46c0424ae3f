/*
 * Registers a licensed product with the license manager when the plugin starts. initPlugin
 * registers the product name, builds a table of released versions and their dates, takes the
 * newest entry as the current version, and passes the product information, that version and the
 * table to the license manager. The remaining static methods are hooks that do nothing or return
 * fixed values.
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
     * The same name is used for parameter registration and inside PRODUCT_INFORMATION, so both
     * refer to one product.
     */
    public static final String PRODUCT_NAME = "rmx_statistics";
    /**
     * Built once when the class loads; the public key comes from a classpath resource, and
     * getResourceAsStream yields null if that resource is absent.
     */
    public static final ProductInformation PRODUCT_INFORMATION = new ProductInformation(PRODUCT_NAME,
            PluginInitStatisticsExtension.class.getResourceAsStream("/com/elnoza/license/owc.publicKey"));

    /**
     * Method for initializing the plugin.
     */
    public static void initPlugin() {
        // Registration runs before the product is managed below, and outside the try, so it
        // happens even if building the history fails.
        LicenseManager.registerParameters(PRODUCT_NAME);
        try {
            // An anonymous subclass filled in its instance initializer; each put maps a version
            // number to its release date text.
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
                    put(new VersionNumber(2, 4, 0), "2020-08-24");
                    put(new VersionNumber(2, 4, 1), "2021-03-05");
                }
            };
            // The newest entry becomes the current version, so a new release only needs another
            // put line in the table above.
            VersionNumber currentVersion = history.getLatestVersion();

            // A ParseException from building the table, reading its latest version or this call
            // skips this step without further handling.
            LicenseManager.manageProduct(PRODUCT_INFORMATION, currentVersion, history);
        } catch (ParseException e) {  }
    }

    /**
     * Hook to change the splash screen.
     */
    public static void initSplashTexts(SplashScreen splashScreen) {
    }

    /**
     * Hook to add progression to the loading progress bar.
     */
    public static void initPluginManager() {
    }

    /**
     * Hooking the about text properties file.
     */
    public static void initAboutTexts(Properties aboutBoxProperties) {
    }

    /**
     * Callback if the GUI is started.
     */
    public static void initGui(MainFrame mainframe) {
    }

    /**
     * Callback that is executed at the end of the splash progress.
     */
    public static void initFinalChecks() {
    }

    public static InputStream getOperatorStream(ClassLoader cl) {
        return null;
    }

    public static Boolean showAboutBox() {
        return true;
    }
}
