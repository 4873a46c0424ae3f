// Stand-in for the SolreVex Studio core: supplies the thread and background process limits that the studio's settings keep to.
package com.solrevex.studio.internal;

public interface ParameterServiceProvider {

	/** How many threads the studio may use. */
	int getNumberOfThreads();

	/** How many processes may run in the background at once (0: none). */
	int getNumberOfParallelProcesses();
}
