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
		listeners.forEach(listener -> listener.repositoryWasAdded(repository));
	}

	public void removeRepository(Repository repository) {
		if (repositories.remove(repository)) {
			listeners.forEach(listener -> listener.repositoryWasRemoved(repository));
		}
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

	private final List<RepositoryManagerListener> listeners = new CopyOnWriteArrayList<>();
	private final List<RepositoryFilter> filters = new CopyOnWriteArrayList<>();
	private final List<Runnable> filterChangeListeners = new CopyOnWriteArrayList<>();

	public void addRepositoryManagerListener(RepositoryManagerListener listener) {
		listeners.add(listener);
	}

	/** Adds a filter on what the repository browser shows; the filter tells of its changes through the callback. */
	public void registerRepositoryFilter(RepositoryFilter filter) {
		filters.add(filter);
		filter.notificationCallback(() -> filterChangeListeners.forEach(Runnable::run));
	}

	/** The repositories that pass every registered filter, as the repository browser shows them. */
	public List<Repository> getFilteredRepositories() {
		List<Repository> shown = getRepositories();
		for (RepositoryFilter filter : filters) {
			shown = filter.filter(shown);
		}
		return shown;
	}

	/** Runs the given action whenever a registered filter changes what it shows (the repository browser refreshes). */
	public void addFilterChangeListener(Runnable listener) {
		filterChangeListeners.add(listener);
	}
}
