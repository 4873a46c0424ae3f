package com.solrevex.extension.tableau.api;

import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;
import com.sun.jna.NativeLibrary;

import java.util.logging.Level;

/**
 * Utility class to load native Tableau libraries
 *
 */
public enum LibraryLoader {
    /**
	 * The INSTANCE of the singleton class {@link LibraryLoader}.
	 */
	INSTANCE();
	
    private final ApiVersion apiVersion;
    private final NativeLibrary commonLibrary;
    private final NativeLibrary extractLibrary;
    private final UserError error;
    
    /**
     * Runs once, when the enum is initialized. Only UserError is caught. It is stored rather than
     * thrown, and every getter rethrows that same instance, so a failed detection shows up on each
     * access.
     */
    LibraryLoader() {
        ApiVersion version = null;
        NativeLibrary cLib = null;
        NativeLibrary eLib = null;
        UserError err = null;
        try {
            version = initApiVersion();
            cLib = NativeLibrary.getInstance(version.getCommonLibraryName());
            LogService.getRoot().finest("Successfully loaded native Tableau library: " + version.getCommonLibraryName());
            // Equal names share one handle, as for API10 ("DataExtract" twice). Otherwise the two
            // libraries are loaded separately.
            if (!version.getExtractLibraryName().equals(version.getCommonLibraryName())) {
                eLib = NativeLibrary.getInstance(version.getExtractLibraryName());
                LogService.getRoot().finest("Successfully loaded native Tableau library: " + version.getExtractLibraryName());
            } else {
                eLib = cLib;
            }
        } catch (UserError e) {
            LogService.getRoot().warning(e.getDetails());
            err = e;
        }
        // The final fields are set once from locals, so both the success path and the failure path
        // assign them.
        apiVersion = version;
        commonLibrary = cLib;
        extractLibrary = eLib;
        error = err;
    }
    
    /**
     * Detects the version of Tableau API automatically. We have to try each version
     * depending on the native libraries we have.
     *
     * @return {@link ApiVersion} tableau API version
     * @throws UserError user error in case none of the API or SDK binaries are found.
     */
    public ApiVersion initApiVersion() throws UserError {
        // While the constructor runs, apiVersion is still null, so the constructor's call always
        // probes. Later calls return the stored value.
        ApiVersion version = apiVersion;
        if (version == null) {
            LogService.getRoot().finest("Detecting the version of the Tableau API...");
            try {
                LogService.getRoot().finest("Trying to load the Data Exract API 2.0 libraries...");
                // Each library is loaded and disposed at once, only to test that it is there. A
                // version counts only when both of its libraries load. Probing order is API20,
                // SDK, then API10, so API 2.0 wins when several are present.
                NativeLibrary.getInstance(ApiVersion.API20.getExtractLibraryName()).dispose();
                NativeLibrary.getInstance(ApiVersion.API20.getCommonLibraryName()).dispose();
                LogService.getRoot().finest("Found data extract API 2.0 (Tableau version >= 10.5).");
                version = ApiVersion.API20;
            } catch (UnsatisfiedLinkError e1) {
                try {
                    LogService.getRoot().finest("Trying to load the Tableau SDK libraries...");
                    NativeLibrary.getInstance(ApiVersion.SDK.getExtractLibraryName()).dispose();
                    NativeLibrary.getInstance(ApiVersion.SDK.getCommonLibraryName()).dispose();
                    LogService.getRoot().finest("Found Tableau SDK (Tableau version < 10.5).");
                    version = ApiVersion.SDK;
                } catch (UnsatisfiedLinkError e2) {
                    try {
                        LogService.getRoot().finest("Trying to load the Data Exract API (1.0) libraries...");
                        NativeLibrary.getInstance(ApiVersion.API10.getExtractLibraryName()).dispose();
                        NativeLibrary.getInstance(ApiVersion.API10.getCommonLibraryName()).dispose();
                        LogService.getRoot().finest("Found data extract API (1.0) (Tableau version < ??).");
                        version = ApiVersion.API10;
                    } catch (UnsatisfiedLinkError e3) {
                        // Only the last link error, from the API10 probe, is attached as the
                        // cause.
                        throw new UserError(null, e3, "tableau.load_library");
                    }
                }
            }
        }
        return version;
    }
    
    private static boolean canLoad(String libraryName) {
        try {
            NativeLibrary.getInstance(libraryName).dispose();
            return true;
        } catch (UnsatisfiedLinkError error) {
            return false;
        }
    }
    
    /**
     * Returns the Tableau API version detected in this class constructor.
     *
     * @return {@link ApiVersion} tableau api version
     * @throws UserError user error in case no API or SDK binaries can be found.
     */
    public ApiVersion getApiVersion() throws UserError {
        if (error != null)
            throw error;
        return apiVersion;
    }

    /**
     * Returns Tableau common library which is loaded in this class constructor.
     *
     * @return {@link NativeLibrary} common library
     * @throws UserError user error in case no API or SDK binaries can be found.
     */
    public NativeLibrary getCommonLibrary() throws UserError {
        if (error != null)
            throw error;
        return commonLibrary;
    }

    /**
     * Returns Tableau extract library which is loaded in this class constructor.
     *
     * @return {@link NativeLibrary} extract library
     * @throws UserError user error in case no API or SDK binaries can be found.
     */
    public NativeLibrary getExtractLibrary() throws UserError {
        if (error != null)
            throw error;
        return extractLibrary;
    }

    /**
     * Logs environmental variables, informs if these are absent. This is useful for bug reports
     */
    public static void logEnvVariables(Level level) {
        // TAB_SDK_LOGDIR is only reported when TAB_SDK_TMPDIR is set. When TAB_SDK_TMPDIR is
        // missing, only its absence is logged.
        String tabSdkTmpDir = System.getenv("TAB_SDK_TMPDIR");
        String tabSdkLogDir = System.getenv("TAB_SDK_LOGDIR");

        if (tabSdkTmpDir == null) {
            LogService.getRoot().log(level, "TAB_SDK_TMPDIR environment variable is not set, default is used.");
        } else {
            String info = String.format("TAB_SDK_TMPDIR is set to '%s'", tabSdkTmpDir);
            if (tabSdkLogDir != null) {
                info += String.format(", TAB_SDK_LOGDIR is set to '%s'", tabSdkLogDir);
            }
            LogService.getRoot().log(level, info);
        }
    }


    /**
     * Just to test the loader
     *
     * @param args ignores
     */
    public static void main(String[] args) {
        ApiVersion version;
        try {
            version = INSTANCE.getApiVersion();
        } catch (UserError userError) {
            System.out.println("NOTINSTALLED");
            return;
        }
        System.out.println(version.toString());
    }
}
