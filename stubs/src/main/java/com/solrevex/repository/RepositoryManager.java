// Stand-in for the SolreVex Studio core: the repositories known to the studio.
package com.solrevex.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RepositoryManager {

	private static final RepositoryManager INSTANCE = new RepositoryManager();

	private final List<Repository> repositories = new CopyOnWriteArrayList<>();

	public static RepositoryManager getInstance(Object context) {
		INSTANCE.addLocalRepositoryFromSetting();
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

	/** The setting naming the folder of the local repository ("Local Repository"); without it there is none. */
	public static final String PROPERTY_LOCAL_REPOSITORY_FOLDER = "solrevex.repository.local.folder";

	private volatile boolean localRepositoryChecked;

	private synchronized void addLocalRepositoryFromSetting() {
		if (!localRepositoryChecked) {
			localRepositoryChecked = true;
			String folder = com.solrevex.tools.ParameterService.getParameterValue(PROPERTY_LOCAL_REPOSITORY_FOLDER);
			if (folder != null && !folder.trim().isEmpty()) {
				addRepository(new com.solrevex.repository.local.LocalRepository("Local Repository", new java.io.File(folder.trim())));
			}
		}
	}

	/** Stores the object at the location, in a repository on disk. */
	public void store(com.solrevex.operator.IOObject object, RepositoryLocation location, com.solrevex.operator.Operator callingOperator)
			throws RepositoryException {
		Repository repository = getRepository(location.getRepositoryName());
		if (!(repository instanceof com.solrevex.repository.local.LocalRepository)) {
			throw new RepositoryException("Repository " + location.getRepositoryName() + " cannot store objects.");
		}
		((com.solrevex.repository.local.LocalRepository) repository).store(object, location.getPath());
	}
}
