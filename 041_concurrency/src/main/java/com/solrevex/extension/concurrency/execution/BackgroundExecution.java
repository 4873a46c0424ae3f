package com.solrevex.extension.concurrency.execution;

/**
 * The {@link BackgroundExecution} is an interface which must be
 * implemented by classes which might be managed by a
 * {@link BackgroundExecutionService}.
 *
 */
public interface BackgroundExecution {

    /**
     * Returns a human readable name for this {@link BackgroundExecution}.
     * Used by the GUI.
     *
     * @return the name
     */
    public String getName();
}
