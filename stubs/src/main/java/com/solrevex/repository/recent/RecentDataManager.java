// Stand-in for the SolreVex Studio core: the data entries used recently, newest first (kept for this session).
package com.solrevex.repository.recent;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.solrevex.repository.RepositoryLocation;

public enum RecentDataManager {
	INSTANCE;

	private final LinkedList<RecentDataEntry> entries = new LinkedList<>();
	private final List<RecentDataListener> listeners = new CopyOnWriteArrayList<>();

	/** Puts the location first (moved there where it was used before). */
	public void addDataUsage(RepositoryLocation location) {
		RecentDataEntry entry = new RecentDataEntry(location.getName(), location.getAbsoluteLocation());
		boolean moved;
		synchronized (entries) {
			moved = entries.removeIf(e -> e.getAbsoluteRepositoryPath().equals(entry.getAbsoluteRepositoryPath()));
			entries.addFirst(entry);
		}
		listeners.forEach(l -> {
			if (moved) {
				l.entryMoved(entry);
			} else {
				l.entryAdded(entry);
			}
		});
	}

	public void removeDataUsage(RepositoryLocation location) {
		RecentDataEntry entry = new RecentDataEntry(location.getName(), location.getAbsoluteLocation());
		boolean removed;
		synchronized (entries) {
			removed = entries.removeIf(e -> e.getAbsoluteRepositoryPath().equals(entry.getAbsoluteRepositoryPath()));
		}
		if (removed) {
			listeners.forEach(l -> l.entryDeleted(entry));
		}
	}

	/** Up to the number of entries, newest first. */
	public List<RecentDataEntry> getRecentDataEntries(int number) {
		synchronized (entries) {
			return List.copyOf(entries.subList(0, Math.min(number, entries.size())));
		}
	}

	public void registerListener(RecentDataListener listener) {
		listeners.add(listener);
	}

	public void removeListener(RecentDataListener listener) {
		listeners.remove(listener);
	}
}
