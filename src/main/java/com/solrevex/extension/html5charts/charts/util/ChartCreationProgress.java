package com.solrevex.extension.html5charts.charts.util;

/**
 * A class to observe chart creation tasks.
 *
 */
public class ChartCreationProgress implements ProgressMonitor, ChartProgressMonitor {

    private static final long SINGLE_INCREMENT = 1L;
    /**
     * Both fields are volatile so that getProgress and getStatus can read them without the lock.
     * All writes happen under updateLock.
     */
    private volatile long currentValue;
    private final long totalValue;

    /**
     * The possible stati of the progress.
     */
    public enum Status {
    	/**
         * The process has not started yet
         */
        WAITING,

        /**
         * The process is running.
         */
        WORKING,

        /**
         * The process has been finished without aborting
         */
        COMPLETED,

        /**
         * The process was aborted
         */
        ABORTED
    }

    private volatile Status status;

    private final Object updateLock = new Object();


    /**
     * Creates a new {@link ChartCreationProgress} with the given total progress.
     *
     * @param totalValue The total value signaling 100%.
     */
    public ChartCreationProgress(final long totalValue) {
        // A total of 0 is allowed, and getProgress then always reports 0.
        if (totalValue < 0) {
            throw new IllegalArgumentException("totalValue must not be negative!");
        }
        this.totalValue = totalValue;
        this.currentValue = 0L;
        this.status = Status.WAITING;
    }

    /**
     * Check whether the process should be aborted.
     *
     * @return Whether the process should be aborted
     */
	@Override
    public boolean isAborted() {
        return status == Status.ABORTED;
    }

    /**
     * Increment the progress by given value.
     *
     * @param number The Progress Value. Must not be negative.
     */
	@Override
    public void incrementProgressBy(final long number) {
        if (number < 0) {
            throw new IllegalArgumentException("number must not be less than zero!");
        }
        synchronized (updateLock) {
            // Once aborted, increments are ignored and the status stays ABORTED.
            if (status == Status.ABORTED) {
                return;
            }
            status = Status.WORKING;
            currentValue += number;
            // Capped at totalValue so getProgress never exceeds 100.
            if (currentValue >= totalValue) {
                currentValue = totalValue;
            }
        }
    }

    /**
     * Increments the progress by one.
     */
	@Override
    public void incrementProgress() {
        incrementProgressBy(SINGLE_INCREMENT);
    }

    /**
     * Completes the process if it is currently working.
     *
     * The progress will be set to 100% if the operation completes successfully.
     */
    public void complete() {
        synchronized (updateLock) {
            // Only a WORKING task can complete. A task that never received an increment stays
            // WAITING.
            if (status != Status.WORKING) {
                return;
            }
            status = Status.COMPLETED;
            currentValue = totalValue;
        }
    }

    /**
     * Returns the progress in percent.
     *
     * @return The Progress in percent. Might range from 0 to 100
     */
	@Override
    public int getProgress() {
        // Example: 37 of 200 gives 3700 / 200 = 18 percent. A total of 0 returns 0 instead of
        // dividing by zero.
        return totalValue > 0 ? (int) (currentValue * 100 / totalValue) : 0;
    }

    /**
     * Returns the status of the progress.
     *
     * @return The stati which may be WAITING, WORKING, ABORTED or COMPLETED
     */
	@Override
    public Status getStatus() {
        return status;
    }

    /**
     * Aborts the process iff this is possible (i.e. if its status is not Status.ABORTED or Status.COMPLETED).
     * This method is idempotent.
     */
    @Override
    public void abort() {
        synchronized (updateLock) {
            // Only WAITING or WORKING can be aborted, so COMPLETED is never overwritten.
            if (status == Status.WORKING || status == Status.WAITING) {
                status = Status.ABORTED;
            }
        }
    }
}
