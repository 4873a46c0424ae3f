package com.solrevex.extension.html5charts.charts.util;

/**
 * A class to observe chart creation tasks.
 *
 */
public interface ProgressMonitor {

    /**
     * Returns the progress in percent.
     *
     * @return The Progress in percent. Might range from 0 to 100
     */
	int getProgress();

    /**
     * Returns the status of the progress.
     *
     * @return The stati which may be WAITING, WORKING, ABORTED or COMPLETED
     */
	ChartCreationProgress.Status getStatus();

    /**
     * Aborts the process (iff it was not completed).
     */
    void abort();
}
