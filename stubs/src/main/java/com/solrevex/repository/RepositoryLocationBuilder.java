// Stand-in for the SolreVex Studio core: builds repository locations.
package com.solrevex.repository;

public class RepositoryLocationBuilder {

	private Class<? extends Entry> expectedDataEntryType;
	private RepositoryLocationType locationType = RepositoryLocationType.UNKNOWN;

	public RepositoryLocationBuilder withLocationType(RepositoryLocationType type) {
		locationType = type;
		return this;
	}

	/** Whether two objects of one name fail a look-up; a folder on disk holds one object per name, so it never does. */
	public RepositoryLocationBuilder withFailIfDuplicateIOObjectExists(boolean fail) {
		return this;
	}

	public RepositoryLocationBuilder withExpectedDataEntryType(Class<? extends Entry> type) {
		expectedDataEntryType = type;
		return this;
	}

	/** The location of an absolute "//Repository/path" text. */
	public RepositoryLocation buildFromAbsoluteLocation(String location) throws MalformedRepositoryLocationException {
		if (location == null || !location.startsWith("//")) {
			throw new MalformedRepositoryLocationException("Not an absolute repository location: " + location);
		}
		RepositoryLocation built = new RepositoryLocation(location);
		built.setExpectedDataEntryType(expectedDataEntryType);
		return built;
	}

	/** The location of the path ("/a/b") under the parent location ("//name/" gives "//name/a/b"); an absolute path as it is. */
	public RepositoryLocation buildFromParentLocation(RepositoryLocation parent, String path) throws MalformedRepositoryLocationException {
		if (path != null && path.startsWith("//")) {
			return buildFromAbsoluteLocation(path);
		}
		if (parent == null || path == null) {
			throw new MalformedRepositoryLocationException("No location for " + parent + " and " + path);
		}
		String base = parent.getAbsoluteLocation();
		base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
		RepositoryLocation built = new RepositoryLocation(path.isEmpty() || path.equals("/") ? base + "/" : base + (path.startsWith("/") ? path : "/" + path));
		built.setExpectedDataEntryType(expectedDataEntryType);
		return built;
	}
}
