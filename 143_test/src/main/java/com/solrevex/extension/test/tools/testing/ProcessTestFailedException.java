/*
 * Checked exception that wraps either a cause or a plain message describing a failed process test.
 */
package com.solrevex.extension.test.tools.testing;

public class ProcessTestFailedException extends Exception {

    public ProcessTestFailedException(Throwable throwable) {
        super(throwable);
    }

    public ProcessTestFailedException(String message) {
        super(message);
    }

}
