package com.solrevex.extension.modelsimulator.ui.recent;

import com.solrevex.repository.recent.RecentDataEntry;

/**
 * One entry of the recent data list: the entry's name and its absolute repository path; the list shows its name.
 */
public class RecentDataListEntry extends RecentDataEntry {

	public RecentDataListEntry(String entryName, String absoluteRepositoryPath) {
		super(entryName, absoluteRepositoryPath);
	}

	@Override
	public String toString() {
		return getEntryName();
	}
}
