package com.solrevex.extension.html5charts.charts.util;

/**
 * A class to observe chart creation tasks.
 *
 */
public interface ChartProgressMonitor {

    /**
     * Check whether the process should be aborted.
     *
     * @return Whether the process was aborted
     */
    boolean isAborted();

    /**
     * Increment the progress by given value.
     *
     * @param number The Progress Value. Must not be negative.
     */
    void incrementProgressBy(final long number);

    /**
     * Increments the progress by one.
     */
    void incrementProgress();

}
