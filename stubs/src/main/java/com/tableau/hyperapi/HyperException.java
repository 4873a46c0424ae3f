// Stand-in for com.tableau.hyperapi, which no registry serves: a failed statement or call, with its SQL state.
package com.tableau.hyperapi;

import com.sun.jna.Pointer;

public class HyperException extends RuntimeException {

    public static final class ContextId {
        private final int value;

        public ContextId(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final String sqlState;
    private final String hint;

    HyperException(String sqlState, String message) {
        super(message);
        this.sqlState = sqlState;
        this.hint = "";
    }

    /** The error that a HyperAPI call returned (its handle is released). */
    HyperException(Pointer error) {
        this(HyperAPI.object(error, HyperException.class).sqlState, HyperAPI.object(error, HyperException.class).getMessage());
        HyperAPI.release(error);
    }

    public HyperException(String message, String hint, Throwable cause, ContextId contextId) {
        super(message, cause);
        this.sqlState = cause instanceof HyperException ? ((HyperException) cause).sqlState : "";
        this.hint = hint;
    }

    public String getSqlState() {
        return sqlState;
    }

    public String getHint() {
        return hint;
    }
}
