// Stand-in for the SolreVex Studio core: a repository location that names a process.
package com.solrevex.parameter;

public class ParameterTypeProcessLocation extends ParameterTypeRepositoryLocation {

	private static final long serialVersionUID = 1L;

	public ParameterTypeProcessLocation(String key, String description, boolean allowEntries, boolean allowFolders,
			boolean allowAbsoluteEntries, boolean optional, boolean enforceValidRepositoryEntryName,
			boolean onlyWriteableLocations) {
		super(key, description, allowEntries, allowFolders, allowAbsoluteEntries, optional, enforceValidRepositoryEntryName,
				onlyWriteableLocations);
		setAllowAbsoluteEntries(allowAbsoluteEntries);
		setEnforceValidRepositoryEntryName(enforceValidRepositoryEntryName);
		setOnlyWriteableLocations(onlyWriteableLocations);
	}

	public ParameterTypeProcessLocation(String key, String description, boolean optional) {
		this(key, description, true, false, false, optional, false, false);
	}
}
