package com.solrevex.extension.processdefined.actions;

import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.RepositoryActionCondition;

import java.util.List;

/**
 * Condition that only allows selections consisting solely of custom operator files.
 *
 *
 */
public class RepositoryActionConditionCusOpOnly implements RepositoryActionCondition {

	@Override
	public boolean evaluate(final List<Entry> entryList) {
		return evaluateCondition(entryList);
	}

	@Override
	public boolean evaluateCondition(final List<Entry> entryList) {

		// A null or empty selection is rejected. Otherwise every entry must be a binary entry with
		// suffix "cusop".
		if (entryList != null && !entryList.isEmpty()) {
			for (Entry givenEntry : entryList) {
				// only binary entries are allowed
				if (givenEntry instanceof BinaryEntry) {
					BinaryEntry entry = (BinaryEntry) givenEntry;
					// only custom operator files are allowed
					if (!"cusop".equals(entry.getSuffix())) {
						return false;
					}
				} else {
					return false;
				}
			}
			return true;
		}

		return false;
	}

}
