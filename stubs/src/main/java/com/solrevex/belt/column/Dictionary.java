// Stand-in for the SolreVex Studio core: the categories of a nominal column; index 0 stands for missing.
package com.solrevex.belt.column;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Dictionary implements Serializable, Iterable<Dictionary.Entry> {

	/** A value of the dictionary with its index. */
	public static final class Entry {

		private final int index;
		private final String value;

		Entry(int index, String value) {
			this.index = index;
			this.value = value;
		}

		public int getIndex() {
			return index;
		}

		public String getValue() {
			return value;
		}
	}

	/** The values (not the missing value) with their indices, in index order. */
	@Override
	public java.util.Iterator<Entry> iterator() {
		List<Entry> entries = new java.util.ArrayList<>();
		for (int i = 1; i < values.size(); i++) {
			if (values.get(i) != null) {
				entries.add(new Entry(i, values.get(i)));
			}
		}
		return entries.iterator();
	}

	private static final long serialVersionUID = 1L;

	private final List<String> values;
	private final int positiveIndex;
	private final boolean isBoolean;

	/** @param values the values by index, values.get(0) being null (missing) */
	public Dictionary(List<String> values) {
		this(values, -1);
	}

	/** A boolean dictionary (at most two values) when positiveIndex is not -1; 0 means no positive value. */
	public Dictionary(List<String> values, int positiveIndex) {
		this.values = new ArrayList<>(values);
		this.isBoolean = positiveIndex >= 0;
		this.positiveIndex = Math.max(positiveIndex, 0);
	}

	/** The value for a category index, null for 0 (missing) or unused indices. */
	public String get(int index) {
		return index > 0 && index < values.size() ? values.get(index) : null;
	}

	/** The number of values in the dictionary. */
	public int size() {
		int n = 0;
		for (int i = 1; i < values.size(); i++) {
			if (values.get(i) != null) {
				n++;
			}
		}
		return n;
	}

	public int maximalIndex() {
		return values.size() - 1;
	}

	public Set<String> getValueSet() {
		Set<String> set = new LinkedHashSet<>();
		for (int i = 1; i < values.size(); i++) {
			if (values.get(i) != null) {
				set.add(values.get(i));
			}
		}
		return set;
	}

	/** Value to category index. */
	public Map<String, Integer> createInverse() {
		Map<String, Integer> inverse = new HashMap<>();
		for (int i = 1; i < values.size(); i++) {
			if (values.get(i) != null) {
				inverse.put(values.get(i), i);
			}
		}
		return inverse;
	}

	public boolean isBoolean() {
		return isBoolean;
	}

	public boolean hasPositive() {
		return isBoolean && positiveIndex > 0;
	}

	public int getPositiveIndex() {
		if (!isBoolean) {
			throw new UnsupportedOperationException("Not a boolean dictionary");
		}
		return positiveIndex;
	}

	public int getNegativeIndex() {
		if (!isBoolean) {
			throw new UnsupportedOperationException("Not a boolean dictionary");
		}
		for (int i = 1; i < values.size(); i++) {
			if (i != positiveIndex && values.get(i) != null) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		return getValueSet().toString();
	}
}
