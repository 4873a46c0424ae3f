// Stand-in for the SolreVex Studio core: told when the recently used data changes.
package com.solrevex.repository.recent;

public interface RecentDataListener {

	void entryAdded(RecentDataEntry added);

	void entryMoved(RecentDataEntry moved);

	void entryDeleted(RecentDataEntry deleted);
}
