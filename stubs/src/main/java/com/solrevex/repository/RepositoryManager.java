// Stand-in for the SolreVex Studio core: the repositories known to the studio.
package com.solrevex.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RepositoryManager {

	private static final RepositoryManager INSTANCE = new RepositoryManager();

	private final List<Repository> repositories = new CopyOnWriteArrayList<>();

	public static RepositoryManager getInstance(Object context) {
		return INSTANCE;
	}

	public void addRepository(Repository repository) {
		repositories.add(repository);
	}

	public void removeRepository(Repository repository) {
		repositories.remove(repository);
	}

	public List<Repository> getRepositories() {
		return new ArrayList<>(repositories);
	}

	public Repository getRepository(String name) throws RepositoryException {
		for (Repository repository : repositories) {
			if (repository.getName().equals(name)) {
				return repository;
			}
		}
		throw new RepositoryException("Requested repository " + name + " does not exist.");
	}
}
