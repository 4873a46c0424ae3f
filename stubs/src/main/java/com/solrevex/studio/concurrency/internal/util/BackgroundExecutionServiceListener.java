// Stand-in for the SolreVex Studio core: is told when the background execution service adds or removes an execution.
package com.solrevex.studio.concurrency.internal.util;

public interface BackgroundExecutionServiceListener {

	void processRemoved(BackgroundExecution execution);

	void processAdded(BackgroundExecution execution);
}
