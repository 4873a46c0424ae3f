package com.solrevex.extension.modelsimulator.dataviewer;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers the column widths of each data set's table by the data set's name, so that a table
 * shown again keeps the widths the user gave it.
 */
public final class ColumnWidthStore {

	private static final ColumnWidthStore INSTANCE = new ColumnWidthStore();

	private final Map<String, Map<String, Integer>> widths = new HashMap<>();

	private ColumnWidthStore() {}

	public static ColumnWidthStore getInstance() {
		return INSTANCE;
	}

	/** The widths by column name of the data set's table; an empty map that is kept where none are known yet. */
	public synchronized Map<String, Integer> getWidths(String dataName) {
		return widths.computeIfAbsent(dataName, name -> new HashMap<>());
	}

	public synchronized void removeWidths(String dataName) {
		widths.remove(dataName);
	}

	public synchronized void clear() {
		widths.clear();
	}
}
