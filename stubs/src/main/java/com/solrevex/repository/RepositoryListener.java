// Stand-in for the SolreVex Studio core: told of changes to a repository's entries.
package com.solrevex.repository;

import java.util.EventListener;

public interface RepositoryListener extends EventListener {

	void entryAdded(Entry newEntry, Folder parent);

	void entryChanged(Entry entry);

	void entryRemoved(Entry removedEntry, Folder parent, int oldIndex);

	void folderRefreshed(Folder folder);
}
