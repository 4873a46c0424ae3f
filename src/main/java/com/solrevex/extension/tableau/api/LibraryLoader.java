/*
 * Singleton enum that supplies the Hyper file extension "hyper" and logs, at a level the caller
 * picks, how the TAB_SDK_TMPDIR and TAB_SDK_LOGDIR environment variables are set.
 */
package com.solrevex.extension.tableau.api;

import com.solrevex.tools.LogService;

import java.util.logging.Level;

public enum LibraryLoader {

    INSTANCE;

    private final String fileExtension = "hyper";

    public String getFileExtension() {
        return fileExtension;
    }

    public static void logEnvVariables(final Level level) {
        String tabSdkTmpDir = System.getenv("TAB_SDK_TMPDIR");
        String tabSdkLogDir = System.getenv("TAB_SDK_LOGDIR");

        // TAB_SDK_LOGDIR is reported only when TAB_SDK_TMPDIR is set; if only the log directory is
        // set, the message just says the default temp dir is used.
        if (tabSdkTmpDir == null) {
            LogService.getRoot().log(level, "TAB_SDK_TMPDIR environment variable is not set, default is used.");
        } else {
            String info = String.format("TAB_SDK_TMPDIR is set to \'%s\'", tabSdkTmpDir);
            if (tabSdkLogDir != null) {
                info += String.format(", TAB_SDK_LOGDIR is set to \'%s\'", tabSdkLogDir);
            }
            LogService.getRoot().log(level, info);
        }
    }
}
