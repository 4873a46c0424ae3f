// Stand-in for the SolreVex Studio core: decides whether a repository tree action is offered for the selected entries.
package com.solrevex.repository;

import java.util.List;

public interface RepositoryActionCondition {

	boolean evaluate(List<Entry> selectedEntries);

	/** The same question under the name other parts implement. */
	default boolean evaluateCondition(List<Entry> selectedEntries) {
		return evaluate(selectedEntries);
	}
}
