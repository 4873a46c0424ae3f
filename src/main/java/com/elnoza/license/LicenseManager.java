package com.elnoza.license;

import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.ParameterService;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A service class for managing licenses of products.
 */
public class LicenseManager {

    /** The suffix of the parameter name to be registered for the email address of the licensee **/
    public static final String PARAMETER_SUFFIX_EMAIL = ".email";

    /** The suffix of the parameter name to be registered for the license key of the licensee **/
    public static final String PARAMETER_SUFFIX_LICENSE_KEY = ".license_key";

    /**
     * All of the following maps and sets are keyed by product name.
     */
    private static final Set<String> MANAGED_PRODUCTS = new HashSet<>();

    private static final HashMap<String, License> PRODUCT_LICENSES = new HashMap<>();
    private static final HashMap<String, VersionHistory> PRODUCT_HISTORIES = new HashMap<>();
    private static final HashMap<String, VersionNumber> PRODUCT_VERSIONS = new HashMap<>();
    private static final HashMap<String, ProductInformation> PRODUCT_INFORMATIONS = new HashMap<>();
    /**
     * These two sets are only ever added to in this class. A product that passed once keeps that
     * status for as long as the class is loaded.
     */
    private static final Set<String> VALID_AND_MAINTAINED_PRODUCTS = new HashSet<>();
    private static final Set<String> VALID_PRODUCTS = new HashSet<>();
    private static Logger LOGGER = Logger.getLogger(LicenseManager.class.getName());

    /**
     * This method will register the parameters necessary to store the entered license data for an
     * extension and should be called during the creation of the {@link Plugin}.
     *
     * TODO Should this be handled automatically by {@link LicenseManager#manageProduct}?!
     *
     * @param productName
     *            the name of the product the parameters are for
     */
    public static void registerParameters(String productName) {
        // Parameter keys are the product name plus a suffix, e.g. "X.license_key" and "X.email".
        // getLicenseKey and getEmailAddress also read numbered and "solrevex."-prefixed keys,
        // which are not registered here.
        ParameterService
                .registerParameter(new ParameterTypeString(productName + PARAMETER_SUFFIX_LICENSE_KEY,
                        "This is the license key you received after purchasing this extension."), "Licenses");
        ParameterService
                .registerParameter(new ParameterTypeString(productName + PARAMETER_SUFFIX_EMAIL,
                        "This is the email address you registered this extension for. Please not that only the correct combination of license key and email will work."),
                        "Licenses");
    }

    /**
     * Marks the given product as managed by the license manger.
     *
     * @param productInformation
     *            the information about the product to manage
     * @param productVersion
     *            the version of the product
     * @param versionHistory
     *            the complete version history of the product
     */
    public static void manageProduct(ProductInformation productInformation, VersionNumber productVersion, VersionHistory versionHistory) {
        String productName = productInformation.getProductName();
        // The maps are filled before update runs, because update reads the public key, version and
        // history from them.
        MANAGED_PRODUCTS.add(productName);
        PRODUCT_HISTORIES.put(productName, versionHistory);
        PRODUCT_VERSIONS.put(productName, productVersion);
        PRODUCT_INFORMATIONS.put(productName, productInformation);
        update(productName);
    }

    /**
     * Returns the current version that manged product currently has.
     *
     * @param productName
     *            the name of the product
     * @return the version the product currently has
     */
    public static VersionNumber getCurrentVersion(String productName) {
        return PRODUCT_VERSIONS.get(productName);
    }

    /**
     * Updates the internal status of the managed product with the given name by checking the
     * license parameters in the properties
     *
     * @param productName
     *            the name of the product
     */
    public static void update(String productName) {
        // Precondition: manageProduct must have run for this name. Otherwise
        // PRODUCT_INFORMATIONS.get returns null and the public key lookup throws.
        String licenseKey = getLicenseKey(productName);
        String emailAddress = getEmailAddress(productName);
        // With an empty key this call changes nothing, and earlier license and status entries stay
        // as they were.
        if (!licenseKey.isEmpty()) {
            try {
                License license = new License(PRODUCT_INFORMATIONS.get(productName).getProductPublicKey(), licenseKey);
                // The license is cached before any check, so getLicense can return a license that
                // failed validation.
                PRODUCT_LICENSES.put(productName, license);
                // emailAddress may be null when neither email parameter is set.
                if (license.isValid(productName, emailAddress)) {
                    System.out.println(productName + ": License valid from " + license.getLicenseDateStart() + " until " + license.getLicenseDateEnd());
                    LOGGER.log(Level.INFO, productName + ": License valid from " + license.getLicenseDateStart() + " until " + license.getLicenseDateEnd());
                    VALID_PRODUCTS.add(productName);
                    if (license.isMaintained(PRODUCT_VERSIONS.get(productName), PRODUCT_HISTORIES.get(productName))) {
                        VALID_AND_MAINTAINED_PRODUCTS.add(productName);
                        System.out.println(productName + ": Supported until " + license.getMaintenanceDateEnd());
                        LOGGER.log(Level.INFO, productName + ": Supported until " + license.getMaintenanceDateEnd());
                    }
                } else {
                    // Wrong product or email is told apart from expiry only for the log message.
                    if (!license.isMatching(productName, emailAddress)) {
                        System.err.println(productName + ": License not for product " + productName + " and user " + emailAddress);
                        LOGGER.log(Level.WARNING, productName + ": License not for product " + productName + " and user " + emailAddress);
                    } else {
                        System.err.println(productName + ": License expired! Was valid only until " + license.getLicenseDateEnd());
                        LOGGER.log(Level.WARNING, productName + ": License expired! Was valid only until " + license.getLicenseDateEnd());
                    }
                }
            } catch (IOException e2) {
            }
        }
    }

    /**
     * Returns the "<product>.email" value, or else the "solrevex."-prefixed one, and may return
     * null or empty. The fallback message is logged whenever the primary value is missing, even if
     * the fallback is empty too.
     */
    public static String getEmailAddress(String productName) {
        String emailAddress = ParameterService.getParameterValue(productName + PARAMETER_SUFFIX_EMAIL);
        if (emailAddress == null || emailAddress.isEmpty()) {
            // Try also with the server fallback version
            emailAddress = ParameterService.getParameterValue("solrevex." + productName + PARAMETER_SUFFIX_EMAIL);
            System.out.println(productName + ": Using Server-FallBack for Licensee...");
            LOGGER.log(Level.INFO, productName + ": Using Server-FallBack for Licensee...");

        }
        if (emailAddress != null && !emailAddress.isEmpty()) {

            System.out.println(productName + ": Found Licensee Email '" + emailAddress + "'");
            LOGGER.log(Level.INFO, productName + ": Found Licensee Email '" + emailAddress + "'");
        } else {
            System.out.println(productName + ": No Licensee Email found!");
            LOGGER.log(Level.WARNING, productName + ": No Licensee Email found!");
        }
        return emailAddress;
    }

    /**
     * Builds the key by joining trimmed fragments: the base parameter, then "_1", "_2", ... up to
     * the first missing index. Each lookup falls back to the "solrevex." prefix. Example:
     * ".license_key" = "AB ", "_1" = " CD", "_2" unset gives "ABCD". Never returns null; returns
     * "" when nothing is found.
     */
    public static String getLicenseKey(String productName) {
        StringBuilder builder = new StringBuilder();
        String licenseKeyFragment = ParameterService.getParameterValue(productName + PARAMETER_SUFFIX_LICENSE_KEY);
        if (licenseKeyFragment == null || licenseKeyFragment.isEmpty()) {
            // Try also with the server fallback version
            licenseKeyFragment = ParameterService.getParameterValue("solrevex." + productName + PARAMETER_SUFFIX_LICENSE_KEY);
            System.out.println(productName + ": Using Server-FallBack for License Key...");
            LOGGER.log(Level.INFO, productName + ": Using Server-FallBack for License Key...");

        }
        // The i == 1 term forces one pass, so "_1" is read even when the base key is absent. This
        // lets a key be stored only as numbered fragments. A gap in the numbering ends the chain,
        // and later fragments are ignored.
        for (int i = 1; licenseKeyFragment != null || i == 1; i++) {
            if (licenseKeyFragment != null) {
                builder.append(licenseKeyFragment.trim());
            }
            licenseKeyFragment = ParameterService.getParameterValue(productName + PARAMETER_SUFFIX_LICENSE_KEY + "_" + i);
            if (licenseKeyFragment == null || licenseKeyFragment.isEmpty()) {
                // Try also with the server fallback version
                licenseKeyFragment = ParameterService.getParameterValue("solrevex." + productName + PARAMETER_SUFFIX_LICENSE_KEY + "_" + i);
                if (licenseKeyFragment != null && !licenseKeyFragment.isEmpty()) {
                    System.out.println(productName + ": Using Server-Fallback for License Key Fragments...");
                    LOGGER.log(Level.INFO, productName + ": Using Server-Fallback for License Key Fragments...");

                }
            }
            if (licenseKeyFragment != null && !licenseKeyFragment.isEmpty()) {
                System.out.println(productName + ": Found " + i + ". License Key Fragment");
                LOGGER.log(Level.INFO, productName + ": Found " + i + ". License Key Fragment");
            }
        }
        String licenseKey = builder.toString();
        if (licenseKey != null && !licenseKey.isEmpty()) {
            // Only the first five characters are logged, e.g. a 40-character key shows 5 of them.
            if (licenseKey.length() > 6) {
                System.out.println(productName + ": Found License Key '" + licenseKey.substring(0, 5) + "...'");
                LOGGER.log(Level.INFO, productName + ": Found License Key '" + licenseKey.substring(0, 5) + "...'");
            } else {
                // short keys are not logged, as a prefix would reveal nearly the whole key
                System.out.println(productName + ": Found License Key");
                LOGGER.log(Level.INFO, productName + ": Found License Key");
            }
        } else {
            System.out.println(productName + ": No License Key found!");
            LOGGER.log(Level.WARNING, productName + ": No License Key found!");
        }
        return licenseKey;
    }

    /**
     * Return true if the license is (still) valid for the managed product, regardless if a
     * maintenance period is active or not.
     *
     * @param productName
     *            the name of the product
     * @return if the license is valid
     */
    public static boolean isLicenseValid(String productName) {
        // A cached positive result returns without rechecking. A negative result re-reads the
        // parameters and logs again on every call.
        if (VALID_PRODUCTS.contains(productName)) {
            return true;
        } else {
            update(productName);
            return VALID_PRODUCTS.contains(productName);
        }
    }

    /**
     * Return the license object for the managed product
     *
     * @param productName
     *            the name of the product
     * @return the license object for the product
     */
    public static License getLicense(String productName) {
        return PRODUCT_LICENSES.get(productName);
    }

    /**
     * Returns true if the license for this managed product is valid and the maintenance period is
     * still active for that version.
     *
     * @param productName
     *            the name of the product
     * @return if the license is valid and the maintenance period is still active for that version.
     */
    public static boolean isLicenseValidAndMaintained(String productName) {
        if (VALID_AND_MAINTAINED_PRODUCTS.contains(productName)) {
            return true;
        } else {
            update(productName);
            return VALID_AND_MAINTAINED_PRODUCTS.contains(productName);
        }
    }

    /**
     * Returns the version history for the managed product
     *
     * @param productName
     *            the name of the product
     * @return the version history the product currently has
     */
    public static VersionHistory getVersionHistory(String productName) {
        return PRODUCT_HISTORIES.get(productName);
    }
}
