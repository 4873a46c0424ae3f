package com.solrevex.extension.modelsimulator.ui.recent;

/**
 * One entry of the recent data list: the entry's name and its absolute repository path.
 */
public class RecentDataListEntry {

	private final String entryName;
	private final String absoluteRepositoryPath;

	public RecentDataListEntry(String entryName, String absoluteRepositoryPath) {
		this.entryName = entryName;
		this.absoluteRepositoryPath = absoluteRepositoryPath;
	}

	public String getEntryName() {
		return entryName;
	}

	public String getAbsoluteRepositoryPath() {
		return absoluteRepositoryPath;
	}

	@Override
	public String toString() {
		return entryName;
	}
}
