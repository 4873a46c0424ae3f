/*
 * Lists the states an execution can be in, each tied to the exact text that ExecuteEntry.setState
 * parses.
 */
package com.solrevex.extension.cloudexecution.job.monitoring.entity;

public enum ExecuteState {
    PENDING("PENDING"), LAUNCH_FAILED("LAUNCH_FAILED"), RUNNING("RUNNING"), COMPLETED("COMPLETED"),
    ERROR("ERROR"), STOP_REQUESTED("STOP_REQUESTED"), STOPPED("STOPPED");

    private String value;

    ExecuteState(String string) {
        this.value = string;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive: "RUNNING" gives RUNNING, but "running", any unknown
     * text or null throws IllegalArgumentException instead of returning null.
     */
    public static ExecuteState fromString(String stringValue) {
        if (stringValue != null) {
            for (ExecuteState e : ExecuteState.values()) {
                if (stringValue.equals(e.getValue())) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("No constant with text " + stringValue + " found");
    }


}
