// Stand-in for the SolreVex Studio core: told when a repository is added to or removed from the manager.
package com.solrevex.repository;

public interface RepositoryManagerListener {

	void repositoryWasAdded(Repository repository);

	void repositoryWasRemoved(Repository repository);
}
