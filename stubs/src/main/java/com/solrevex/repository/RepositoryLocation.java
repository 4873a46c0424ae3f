// Stand-in for the SolreVex Studio core: the path of an entry in a repository.
package com.solrevex.repository;

import com.solrevex.repository.internal.remote.RemoteRepository;

public class RepositoryLocation {

	private final String path;

	public RepositoryLocation(String path) {
		this.path = path;
	}

	/** The location of the child of that name (or relative path of names, "a/b") in the folder at the parent location. */
	public RepositoryLocation(RepositoryLocation parent, String childName) throws MalformedRepositoryLocationException {
		if (childName == null || childName.isEmpty() || childName.startsWith("/") || childName.endsWith("/") || childName.contains("//")) {
			throw new MalformedRepositoryLocationException("Not an entry name: " + childName);
		}
		this.path = (parent.path.endsWith("/") ? parent.path : parent.path + "/") + childName;
	}

	public String getAbsoluteLocation() {
		return path;
	}

	@Override
	public String toString() {
		return path;
	}

	/** The repository's name of an absolute location ("//name/a/b"), else null. */
	public String getRepositoryName() {
		if (path == null || !path.startsWith("//")) {
			return null;
		}
		int slash = path.indexOf('/', 2);
		return slash < 0 ? path.substring(2) : path.substring(2, slash);
	}

	/** The path in the repository ("/a/b" of "//name/a/b"). */
	public String getPath() {
		if (getRepositoryName() == null) {
			return path;
		}
		int slash = path.indexOf('/', 2);
		return slash < 0 ? "/" : path.substring(slash);
	}

	/** Whether two objects of one name fail a look-up; a folder on disk holds one object per name, so it never does. */
	public void setFailIfDuplicateIOObjectExists(boolean fail) {}

	/** The last part of the path. */
	public String getName() {
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return p.substring(p.lastIndexOf('/') + 1);
	}

	public RepositoryAccessor getAccessor() {
		return null;
	}

	/** The entry at this location in its repository (one held by the repository manager), or null where there is none. */
	public Entry locateEntry() throws RepositoryException {
		String repositoryName = getRepositoryName();
		if (repositoryName == null) {
			throw new RepositoryException("Not an absolute repository location: " + path);
		}
		Repository repository = heldRepository();
		if (repository == null) {
			return null;
		}
		if (repository instanceof com.solrevex.repository.local.LocalRepository local) {
			return local.locate(getPath());
		}
		if (repository instanceof com.solrevex.repository.versioned.FilesystemRepositoryAdapter) {
			return repository.locate(getPath());
		}
		if (!(repository instanceof Folder)) {
			throw new RepositoryException("Repository " + repositoryName + " holds no entries.");
		}
		return repository.locate(getPath());
	}

	/** The repository of this location held by the repository manager, or null where there is none. */
	private Repository heldRepository() {
		String repositoryName = getRepositoryName();
		return RepositoryManager.getInstance(null).getRepositories().stream()
				.filter(r -> r.getName().equals(repositoryName)).findFirst().orElse(null);
	}

	/** Whether the location names a data entry, a folder, or either; the stand-in locates each by its own method. */
	public void setLocationType(RepositoryLocationType type) {
		// the entry's kind is found by locateData and locateFolder
	}

	/** The folder at this location, or null where there is none. */
	public Folder locateFolder() throws RepositoryException {
		Entry entry = getRepository() instanceof RemoteRepository ? null : locateEntry();
		return entry instanceof Folder ? (Folder) entry : null;
	}

	/** The data entry (a process, a stored object, an entry of a remote repository) at this location, or null. */
	@SuppressWarnings("unchecked")
	public <T extends DataEntry> T locateData() throws RepositoryException {
		Repository repository = getRepository();
		Entry entry = repository instanceof RemoteRepository ? ((RemoteRepository) repository).locate(getPath()) : locateEntry();
		return entry instanceof DataEntry ? (T) entry : null;
	}

	/** The location of a data entry that a text names: absolute as it is, else relative to the operator's process. */
	public static RepositoryLocation getRepositoryLocationData(String value, com.solrevex.operator.Operator operator, Class<?> type)
			throws com.solrevex.operator.UserError {
		if (value.startsWith("//")) {
			return new RepositoryLocation(value);
		}
		try {
			if (operator == null || operator.getProcess() == null) {
				throw new MalformedRepositoryLocationException("No process to resolve '" + value + "' against.");
			}
			return operator.getProcess().resolveRepositoryLocation(value);
		} catch (MalformedRepositoryLocationException e) {
			throw new com.solrevex.operator.UserError(operator, e, 319, value, e.getMessage());
		}
	}

	/** The location of the folder holding this one. */
	public RepositoryLocation parent() {
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return new RepositoryLocation(p.substring(0, p.lastIndexOf('/')));
	}

	/** The folder at this location, made with the folders above it where they are missing (in a repository on disk). */
	public Folder createFoldersRecursively() throws RepositoryException {
		Entry entry = locateEntry();
		com.solrevex.repository.local.LocalRepository local = com.solrevex.repository.local.LocalRepository.of(heldRepository());
		if (entry == null && local != null) {
			entry = local.createFolders(getPath());
		}
		if (!(entry instanceof Folder)) {
			throw new RepositoryException("Cannot create the folder " + path);
		}
		return (Folder) entry;
	}

	/** The repository (held by the repository manager) of an absolute location. */
	public Repository getRepository() throws RepositoryException {
		return RepositoryManager.getInstance(null).getRepository(getRepositoryName());
	}

	/** Whether the name may name an entry: not empty, no slash or other character a path cannot hold. */
	public static boolean isNameValid(String name) {
		return name != null && !name.isBlank() && !name.matches(".*[/\\\\:*?\"<>|].*") && !name.equals(".") && !name.equals("..");
	}

	/** Whether the text names an absolute location ("//name/a/b"). */
	public static boolean isAbsolute(String location) {
		return location != null && location.startsWith("//");
	}

	/** This location relative to the folder of the base location (same repository), e.g. "../b/c"; else absolute. */
	public String makeRelative(RepositoryLocation base) {
		if (base == null || getRepositoryName() == null || !getRepositoryName().equals(base.getRepositoryName())) {
			return path;
		}
		String[] from = base.getPath().substring(0, base.getPath().lastIndexOf('/') + 1).split("/");
		String[] to = getPath().split("/");
		int common = 0;
		while (common < from.length && common < to.length - 1 && from[common].equals(to[common])) {
			common++;
		}
		StringBuilder relative = new StringBuilder();
		for (int i = common; i < from.length; i++) {
			relative.append("../");
		}
		for (int i = common; i < to.length; i++) {
			relative.append(to[i]).append(i < to.length - 1 ? "/" : "");
		}
		return relative.toString();
	}

	/** The location that a text names: absolute ("//name/a/b") as it is, else relative to this location's folder. */
	public RepositoryLocation resolve(String location) throws MalformedRepositoryLocationException {
		if (location == null || location.isEmpty()) {
			throw new MalformedRepositoryLocationException("Empty repository location.");
		}
		if (location.startsWith("//")) {
			return new RepositoryLocation(location);
		}
		String base = path.substring(0, path.lastIndexOf('/') + 1);
		java.util.Deque<String> parts = new java.util.ArrayDeque<>(java.util.Arrays.asList(base.substring(2).split("/")));
		for (String part : location.split("/")) {
			if (part.equals("..")) {
				if (parts.size() <= 1) {
					throw new MalformedRepositoryLocationException("Location leaves its repository: " + location);
				}
				parts.removeLast();
			} else if (!part.isEmpty() && !part.equals(".")) {
				parts.addLast(part);
			}
		}
		return new RepositoryLocation("//" + String.join("/", parts));
	}

	private Class<? extends Entry> expectedDataEntryType;

	/** The kind of data entry the location was built for (null: any). */
	public Class<? extends Entry> getExpectedDataEntryType() {
		return expectedDataEntryType;
	}

	void setExpectedDataEntryType(Class<? extends Entry> type) {
		expectedDataEntryType = type;
	}

	/** Whether two objects of one name fail a look-up; a folder on disk holds one object per name, so never. */
	public boolean isFailIfDuplicateIOObjectExists() {
		return false;
	}

	/** Locations are equal where their absolute texts are. */
	@Override
	public boolean equals(Object other) {
		return other instanceof RepositoryLocation location && getAbsoluteLocation().equals(location.getAbsoluteLocation());
	}

	@Override
	public int hashCode() {
		return getAbsoluteLocation().hashCode();
	}

	/** The first character of the name that a name may not hold (as text), or null where there is none. */
	public static String getIllegalCharacterInName(String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[/\\\\:*?\"<>|]").matcher(name == null ? "" : name);
		return m.find() ? m.group() : null;
	}
}
