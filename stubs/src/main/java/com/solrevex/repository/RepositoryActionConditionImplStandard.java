// Stand-in for the SolreVex Studio core: a repository action condition on the kinds of the selected entries.
package com.solrevex.repository;

import java.util.List;

public class RepositoryActionConditionImplStandard implements RepositoryActionCondition {

	private final Class<?>[] requiredSelectionTypes;
	private final Class<?>[] excludedSelectionTypes;

	/** Offered when every selected entry is one of the required kinds and none of the excluded ones. */
	public RepositoryActionConditionImplStandard(Class<?>[] requiredSelectionTypes, Class<?>[] excludedSelectionTypes) {
		this.requiredSelectionTypes = requiredSelectionTypes;
		this.excludedSelectionTypes = excludedSelectionTypes;
	}

	@Override
	public boolean evaluate(List<Entry> selectedEntries) {
		if (selectedEntries.isEmpty()) {
			return false;
		}
		for (Entry entry : selectedEntries) {
			for (Class<?> excluded : excludedSelectionTypes) {
				if (excluded.isInstance(entry)) {
					return false;
				}
			}
			boolean required = requiredSelectionTypes.length == 0;
			for (Class<?> type : requiredSelectionTypes) {
				required |= type.isInstance(entry);
			}
			if (!required) {
				return false;
			}
		}
		return true;
	}
}
