// Stand-in for the SolreVex Studio core: a data entry used recently: its name and absolute repository location.
package com.solrevex.repository.recent;

public class RecentDataEntry {

	private final String entryName;
	private final String absoluteRepositoryPath;

	public RecentDataEntry(String entryName, String absoluteRepositoryPath) {
		this.entryName = entryName;
		this.absoluteRepositoryPath = absoluteRepositoryPath;
	}

	public String getEntryName() {
		return entryName;
	}

	public String getAbsoluteRepositoryPath() {
		return absoluteRepositoryPath;
	}
}
