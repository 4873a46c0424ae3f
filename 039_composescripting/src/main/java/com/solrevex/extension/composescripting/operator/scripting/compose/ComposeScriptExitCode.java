package com.solrevex.extension.composescripting.operator.scripting.compose;

/**
 * The meaningful exit codes of a Compose script execution.
 *
 */
public enum ComposeScriptExitCode {

    /**
     * An error occurred while parsing.
     */
     PARSING_FAILED(55, "parsing"),

    /**
     * An error occurred in the function's body.
     */
     EXECUTION_FAILED(60, "execution"),

    /**
     * The target file was not found.
     */
     FILE_NOT_FOUND(70, "filenotfound")
    ;

    /**
     * The prefix is joined with each key, e.g. FILE_NOT_FOUND gives
     * "compose_scripting.failure.filenotfound".
     */
    private static final String COMPOSE_USER_ERROR_PREFIX = "compose_scripting.failure.";

    private int exitCode;
    private String key;

    private ComposeScriptExitCode(int exitCode, String key) {
        this.exitCode = exitCode;
        this.key = key;
    }

    /**
     * The exit code.
     * @return
     */
    public int getExitCode() {
        return exitCode;
    }

    /**
     * A key for the non-debug user error message.
     *
     * @return the non-debug user error key
     */
    public String getUserErrorKey() {
        return COMPOSE_USER_ERROR_PREFIX + key;
    }

    /**
     * Return the ComposeScriptExitCode for the corresponding exitCode.
     * @param exitCode
     * @return
     */
    public static ComposeScriptExitCode getForCode(int exitCode) {
        // Any code not listed, including 0, yields null, so callers must handle a null result.
        for (ComposeScriptExitCode code : ComposeScriptExitCode.values()) {
            if (code.getExitCode() == exitCode) {
                return code;
            }
        }
        return null;
    }
}
