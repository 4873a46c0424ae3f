package com.solrevex.extension.projects;

import java.util.List;

import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.RepositoryActionCondition;

/** Offers a repository action only where folders, and nothing else, are selected. */
public class RepositoryActionConditionFolderOnly implements RepositoryActionCondition {

	@Override
	public boolean evaluate(List<Entry> selectedEntries) {
		return !selectedEntries.isEmpty() && selectedEntries.stream().allMatch(Folder.class::isInstance);
	}
}
