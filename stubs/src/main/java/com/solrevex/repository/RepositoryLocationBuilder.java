// Stand-in for the SolreVex Studio core: builds repository locations.
package com.solrevex.repository;

public class RepositoryLocationBuilder {

	private Class<? extends Entry> expectedDataEntryType;

	public RepositoryLocationBuilder withExpectedDataEntryType(Class<? extends Entry> type) {
		expectedDataEntryType = type;
		return this;
	}

	/** The location of an absolute "//Repository/path" text. */
	public RepositoryLocation buildFromAbsoluteLocation(String location) throws MalformedRepositoryLocationException {
		if (location == null || !location.startsWith("//")) {
			throw new MalformedRepositoryLocationException("Not an absolute repository location: " + location);
		}
		return new RepositoryLocation(location);
	}

	/** The location of the path ("/a/b") under the parent location ("//name/" gives "//name/a/b"). */
	public RepositoryLocation buildFromParentLocation(RepositoryLocation parent, String path) throws MalformedRepositoryLocationException {
		if (parent == null || path == null) {
			throw new MalformedRepositoryLocationException("No location for " + parent + " and " + path);
		}
		String base = parent.getAbsoluteLocation();
		base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
		return new RepositoryLocation(path.isEmpty() || path.equals("/") ? base + "/" : base + (path.startsWith("/") ? path : "/" + path));
	}
}
