// Stand-in for the SolreVex Studio core: builds repository locations.
package com.solrevex.repository;

public class RepositoryLocationBuilder {

	private Class<? extends Entry> expectedDataEntryType;

	private RepositoryLocationType locationType = RepositoryLocationType.UNKNOWN;

	/** Whether the location is to name a data entry or a folder. */
	public RepositoryLocationBuilder withLocationType(RepositoryLocationType locationType) {
		this.locationType = locationType;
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
		return new RepositoryLocation(location);
	}
}
