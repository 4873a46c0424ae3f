// Stand-in for the SolreVex Studio core: column utilities (boolean columns, dictionary clean-up).
package com.solrevex.belt.column;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.belt.execution.Context;

public final class Columns {

	public enum CleanupOption {
		/** Unused values are removed, indices keep their values. */
		REMOVE,
		/** Unused values are removed and indices are made consecutive. */
		COMPACT
	}

	private Columns() {
	}

	/** A nominal column with at most two values as a boolean column; positiveValue may be null (no positive). */
	public static Column toBoolean(Column column, String positiveValue) {
		Dictionary dict = column.getDictionary();
		if (dict.size() > 2) {
			throw new IllegalArgumentException("A boolean column has at most two values");
		}
		int positive = 0;
		if (positiveValue != null) {
			Integer index = dict.createInverse().get(positiveValue);
			if (index == null) {
				throw new IllegalArgumentException("Positive value not in the dictionary: " + positiveValue);
			}
			positive = index;
		}
		List<String> values = new ArrayList<>();
		for (int i = 0; i <= dict.maximalIndex(); i++) {
			values.add(dict.get(i));
		}
		CategoricalColumn cat = (CategoricalColumn) column;
		int[] data = new int[cat.size()];
		for (int i = 0; i < data.length; i++) {
			data[i] = cat.getIndex(i);
		}
		return new CategoricalColumn(data, new Dictionary(values, positive));
	}

	public static Column removeUnusedDictionaryValues(Column column, CleanupOption option, Context context) {
		CategoricalColumn cat = (CategoricalColumn) column;
		Dictionary dict = cat.getDictionary();
		boolean[] used = new boolean[dict.maximalIndex() + 1];
		for (int i = 0; i < cat.size(); i++) {
			used[cat.getIndex(i)] = true;
		}
		List<String> values = new ArrayList<>();
		values.add(null);
		int[] remap = new int[used.length];
		for (int i = 1; i < used.length; i++) {
			if (option == CleanupOption.COMPACT) {
				if (used[i] && dict.get(i) != null) {
					remap[i] = values.size();
					values.add(dict.get(i));
				}
			} else {
				remap[i] = i;
				values.add(used[i] ? dict.get(i) : null);
			}
		}
		int[] data = new int[cat.size()];
		for (int i = 0; i < data.length; i++) {
			data[i] = remap[cat.getIndex(i)];
		}
		int positive = -1;
		if (dict.isBoolean()) {
			positive = dict.hasPositive() && used[dict.getPositiveIndex()] ? remap[dict.getPositiveIndex()] : 0;
		}
		return new CategoricalColumn(data, new Dictionary(values, positive));
	}
}
