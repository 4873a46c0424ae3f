// Stand-in for the SolreVex Studio core: a filter on the repositories that the repository browser shows.
package com.solrevex.repository;

import java.util.List;

public interface RepositoryFilter {

	/** The repositories to show, out of those given. */
	List<Repository> filter(List<Repository> repositories);

	/** Goes back to showing every repository. */
	void reset();

	/** The manager hands in what the filter runs when what it shows has changed. */
	void notificationCallback(Runnable notifyForUpdate);
}
