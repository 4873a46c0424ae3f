// Stand-in for the SolreVex Studio core: a repository on a remote studio server; the stand-in holds its entries and their access rights as the server would.
package com.solrevex.repository.internal.remote;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.solrevex.repository.Repository;

public class RemoteRepository implements Repository {

	private final String name;
	private final Map<String, RemoteEntry> entries = new ConcurrentHashMap<>();

	public RemoteRepository(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/** Stores a data entry at the path ("/a/b"), with no access rights. */
	public RemoteEntry createEntry(String path) {
		return entries.computeIfAbsent(path, p -> new RemoteEntry(this, p));
	}

	/** The entry at the path, or null. */
	public RemoteEntry locate(String path) {
		return entries.get(path);
	}

	/** Whether the server answers: no studio server runs here, so it never does. */
	public boolean isReachable() {
		return false;
	}
}
