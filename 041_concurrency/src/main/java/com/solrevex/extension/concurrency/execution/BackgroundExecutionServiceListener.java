package com.solrevex.extension.concurrency.execution;

/**
 * A {@link BackgroundExecutionServiceListener} is called
 * when {@link BackgroundExecution}s are added or removed.
 *
 */
public interface BackgroundExecutionServiceListener {

    /**
     * Called after a {@link BackgroundExecution} is removed.
     *
     * @param execution the removed execution
     */
    public void processRemoved(BackgroundExecution execution);

    /**
     * Called after a {@link BackgroundExecution} is added.
     *
     * @param execution the added execution
     */
    public void processAdded(BackgroundExecution execution);
}
