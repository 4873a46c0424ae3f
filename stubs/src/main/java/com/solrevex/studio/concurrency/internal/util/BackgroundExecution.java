// Stand-in for the SolreVex Studio core: a task the background execution service runs and lists.
package com.solrevex.studio.concurrency.internal.util;

public interface BackgroundExecution {

	/** A name for the list of background executions. */
	String getName();
}
