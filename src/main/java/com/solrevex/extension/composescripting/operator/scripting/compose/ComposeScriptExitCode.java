package com.solrevex.extension.composescripting.operator.scripting.compose;

/**
 * Enumeration representing exit codes from parsing or execution of an .OML file with Compose.
 * Everything besides zero is considered an OML error, so the enum contains the most useful
 * errors to the user.
 *
 */
public enum ComposeScriptExitCode {
    /**
     * Compose process exit values that have their own user error text; getForCode returns null for
     * any other code, zero included.
     */
    PARSING_FAILED(55, "parsing"),
    EXECUTION_FAILED(1, "execution"),
    FILE_NOT_FOUND(70, "filenotfound");

    private static final String COMPOSE_USER_ERROR_PREFIX = "compose_scripting.failure.";

    private int exitCode;
    private String key;

    ComposeScriptExitCode(int exitCode, String key) {
        this.exitCode = exitCode;
        this.key = key;
    }

    /**
     * Returns the exit code of the enumeration.
     *
     * @return the exit code as an integer
     */
    public int getExitCode() {
        return exitCode;
    }

    /**
     * Returns the user error key by prefixing the specified key with a predefined prefix.
     *
     * @return the user error key with the predefined prefix
     */
    public String getUserErrorKey() {
        // For example, PARSING_FAILED gives "compose_scripting.failure.parsing".
        return COMPOSE_USER_ERROR_PREFIX + key;
    }

    /**
     * Returns the corresponding ComposeScriptExitCode for the given exit code.
     * If the exit code does not match any of the predefined codes, returns null.
     *
     * @param exitCode the exit code to be matched
     * @return the corresponding ComposeScriptExitCode, or null if no match is found
     */
    public static ComposeScriptExitCode getForCode(int exitCode) {
        for (ComposeScriptExitCode code : values()) {
            if (code.getExitCode() == exitCode) {
                return code;
            }
        }
        return null;  // Return null if no match is found
    }
}
