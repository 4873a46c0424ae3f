package com.solrevex.extension.composescripting.operator.scripting.compose;

/**
 * The exit codes from testing the Compose installation.
 *
 */
public enum ComposeTestExitCode {
    /** Testing the package installation failed. */
    PACKAGE_TEST_FAILED(77),

    /** The package could not be installed. */
    PACKAGE_INSTALLATION_FAILED(71),

    /** The package must be updated. */
    PACKAGE_INSTALLATION_WRONG_VERSION(72);

    /**
     * The codes are not in declaration order (77, 71, 72), and there is no lookup by code, so
     * compare getExitCode() directly.
     */
    private int exitCode;

    /**
     * Create a new exit code enum.
     * 
     * @param exitCode the simple integer exit code.
     */
    private ComposeTestExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    /**
     * The exit code.
     * 
     * @return the exit code
     */
    public int getExitCode() {
        return exitCode;
    }
}
