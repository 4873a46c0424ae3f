// Stand-in for the SolreVex Studio core: the repositories known to the studio.
package com.solrevex.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RepositoryManager {

	private static final RepositoryManager INSTANCE = new RepositoryManager();

	private final List<Repository> repositories = new CopyOnWriteArrayList<>();

	public static RepositoryManager getInstance(Object context) {
		INSTANCE.addRepositoriesFromSetting();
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

	/** The entry at the path ("/a/b") of a repository, found by walking its folders (a repository on disk by its own locate). */
	public Entry locate(Repository repository, String path, boolean failIfBlocks) throws RepositoryException {
		if (repository instanceof com.solrevex.repository.local.LocalRepository local) {
			return local.locate(path);
		}
		Entry current = repository;
		for (String part : path.split("/")) {
			if (part.isEmpty()) {
				continue;
			}
			if (!(current instanceof Folder folder)) {
				return null;
			}
			Entry next = null;
			for (Folder sub : folder.getSubfolders()) {
				if (sub.getName().equals(part)) {
					next = sub;
				}
			}
			for (DataEntry data : folder.getDataEntries()) {
				if (next == null && data.getName().equals(part)) {
					next = data;
				}
			}
			if (next == null) {
				return null;
			}
			current = next;
		}
		return current;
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

	/** The setting naming the folder that holds the repositories (by default "repositories" in the user folder). */
	public static final String PROPERTY_REPOSITORIES_FOLDER = "solrevex.repositories.folder";

	/** The repositories read from the folder of the setting, by their folders. */
	private final java.util.Map<java.io.File, Repository> folderRepositories = new java.util.HashMap<>();

	/** The folder that holds the repositories, one subfolder each. */
	public static java.io.File getRepositoriesFolder() {
		String folder = com.solrevex.tools.ParameterService.getParameterValue(PROPERTY_REPOSITORIES_FOLDER);
		return folder != null && !folder.trim().isEmpty() ? new java.io.File(folder.trim())
				: new java.io.File(com.solrevex.tools.FileSystemService.getUserSolreVexDir(), "repositories");
	}

	/** Holds each subfolder of the setting's folder as a local repository named after it, and drops those that went. */
	private synchronized void addRepositoriesFromSetting() {
		java.io.File[] folders = getRepositoriesFolder().listFiles(java.io.File::isDirectory);
		java.util.Set<java.io.File> present = new java.util.HashSet<>(folders == null ? List.of() : java.util.Arrays.asList(folders));
		for (java.util.Iterator<java.util.Map.Entry<java.io.File, Repository>> it = folderRepositories.entrySet().iterator(); it.hasNext();) {
			java.util.Map.Entry<java.io.File, Repository> held = it.next();
			if (!present.contains(held.getKey())) {
				it.remove();
				removeRepository(held.getValue());
			}
		}
		for (java.io.File folder : present) {
			if (!folderRepositories.containsKey(folder) && repositories.stream().noneMatch(r -> r.getName().equals(folder.getName()))) {
				Repository repository = new com.solrevex.repository.local.LocalRepository(folder.getName(), folder);
				folderRepositories.put(folder, repository);
				addRepository(repository);
			}
		}
	}

	/** Stores the object at the location, in a repository on disk. */
	/** Stores the object at the location and gives it back. */
	public com.solrevex.operator.IOObject store(com.solrevex.operator.IOObject object, RepositoryLocation location, com.solrevex.operator.Operator callingOperator)
			throws RepositoryException {
		Repository repository = getRepository(location.getRepositoryName());
		if (repository instanceof com.solrevex.repository.local.LocalRepository) {
			((com.solrevex.repository.local.LocalRepository) repository).store(object, location.getPath());
		} else {
			location.parent().createFoldersRecursively().createIOObjectEntry(location.getName(), object, callingOperator, null);
		}
		return object;
	}

	private static final java.util.Map<String, String> EXTENSION_SAMPLES = new java.util.concurrent.ConcurrentHashMap<>();

	/** Registers the sample repository an extension ships (its id and shown name). */
	public static void registerExtensionSamples(String extensionId, String name) {
		EXTENSION_SAMPLES.put(extensionId, name);
	}

	/** Makes an empty blob entry at the location (replacing what was stored there), in a repository on disk. */
	public BlobEntry createBlob(RepositoryLocation location) throws RepositoryException {
		Repository repository = getRepository(location.getRepositoryName());
		if (!(repository instanceof com.solrevex.repository.local.LocalRepository)) {
			throw new RepositoryException("Repository " + location.getRepositoryName() + " cannot store objects.");
		}
		return ((com.solrevex.repository.local.LocalRepository) repository).createBlob(location.getPath());
	}

	/** Copies the entry at the source (a folder with all it holds) into the destination folder, in repositories on disk. */
	public void copy(RepositoryLocation source, Folder destination, com.solrevex.tools.ProgressListener listener) throws RepositoryException {
		Repository from = getRepository(source.getRepositoryName());
		Repository to = getRepository(destination.getLocation().getRepositoryName());
		if (!(from instanceof com.solrevex.repository.local.LocalRepository) || !(to instanceof com.solrevex.repository.local.LocalRepository)) {
			throw new RepositoryException("Only repositories on disk copy entries here.");
		}
		((com.solrevex.repository.local.LocalRepository) from).copyEntry(source.getPath(), (com.solrevex.repository.local.LocalRepository) to,
				destination.getLocation().getPath());
	}

	public void removeRepositoryManagerListener(RepositoryManagerListener listener) {
		listeners.remove(listener);
	}

	private final java.util.Map<Repository, Object> specialOrigins = new java.util.concurrent.ConcurrentHashMap<>();

	/** Adds a repository that the studio itself provides; the names of its neighbours in the browser change nothing here. */
	public void addSpecialRepository(Repository repository, String before, String after) {
		addRepository(repository);
	}

	/** Remembers where the processes of a special repository come from. */
	public void setSpecialRepositoryOrigin(Repository repository, Object origin) {
		specialOrigins.put(repository, origin);
	}

	public Object getSpecialRepositoryOrigin(Repository repository) {
		return specialOrigins.get(repository);
	}
}
