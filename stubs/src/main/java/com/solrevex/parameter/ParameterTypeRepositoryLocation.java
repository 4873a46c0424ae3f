// Stand-in for the SolreVex Studio core: a parameter naming a repository entry or folder ("//repository/path", or a path relative to the process).
package com.solrevex.parameter;

public class ParameterTypeRepositoryLocation extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final boolean allowEntries;
	private final boolean allowFolders;

	public ParameterTypeRepositoryLocation(String key, String description, boolean allowEntries, boolean allowFolders,
			boolean allowAbsoluteEntries, boolean optional, boolean enforceValidRepositoryEntryName, boolean onlyWriteableLocations) {
		super(key, description, optional);
		this.allowEntries = allowEntries;
		this.allowFolders = allowFolders;
	}

	public boolean isAllowEntries() {
		return allowEntries;
	}

	public boolean isAllowFolders() {
		return allowFolders;
	}

	private boolean allowAbsoluteEntries;
	private boolean onlyWriteableLocations;
	private boolean enforceValidRepositoryEntryName;

	public void setAllowAbsoluteEntries(boolean allowAbsoluteEntries) {
		this.allowAbsoluteEntries = allowAbsoluteEntries;
	}

	public boolean isAllowAbsoluteEntries() {
		return allowAbsoluteEntries;
	}

	public void setOnlyWriteableLocations(boolean onlyWriteableLocations) {
		this.onlyWriteableLocations = onlyWriteableLocations;
	}

	public boolean isOnlyWriteableLocations() {
		return onlyWriteableLocations;
	}

	public void setEnforceValidRepositoryEntryName(boolean enforceValidRepositoryEntryName) {
		this.enforceValidRepositoryEntryName = enforceValidRepositoryEntryName;
	}

	public boolean isEnforceValidRepositoryEntryName() {
		return enforceValidRepositoryEntryName;
	}

	public ParameterTypeRepositoryLocation(String key, String description, boolean allowEntries, boolean allowFolders,
			boolean allowAbsoluteEntries, boolean optional, boolean enforceValidRepositoryEntryName) {
		this(key, description, allowEntries, allowFolders, allowAbsoluteEntries, optional, enforceValidRepositoryEntryName, false);
	}

	public ParameterTypeRepositoryLocation(String key, String description, boolean optional) {
		this(key, description, true, false, true, optional, false, false);
	}

	public ParameterTypeRepositoryLocation(String key, String description, boolean allowEntries, boolean allowFolders,
			boolean optional) {
		this(key, description, allowEntries, allowFolders, true, optional, false, false);
	}
}
