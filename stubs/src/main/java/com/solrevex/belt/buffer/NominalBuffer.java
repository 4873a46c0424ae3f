// Stand-in for the SolreVex Studio core: a writable buffer of nominal values that becomes a nominal column.
package com.solrevex.belt.buffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.belt.column.CategoricalColumn;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.Dictionary;

public class NominalBuffer {

	private final int[] data;
	private final List<String> values = new ArrayList<>();
	private final Map<String, Integer> indices = new HashMap<>();
	private final int maxCategories;

	NominalBuffer(int length, int maxCategories) {
		this.data = new int[length];
		this.maxCategories = maxCategories;
		values.add(null);
	}

	/** The value at the index, null when missing. */
	public String get(int index) {
		return values.get(data[index]);
	}

	/** Sets a value, null for missing; new values get the next category index. */
	public void set(int index, String value) {
		if (value == null) {
			data[index] = 0;
			return;
		}
		Integer category = indices.get(value);
		if (category == null) {
			if (values.size() > maxCategories) {
				throw new IllegalArgumentException("More than " + maxCategories + " different values");
			}
			category = values.size();
			values.add(value);
			indices.put(value, category);
		}
		data[index] = category;
	}

	public int size() {
		return data.length;
	}

	public CategoricalColumn toColumn() {
		return new CategoricalColumn(data.clone(), new Dictionary(values));
	}

	/** A boolean column (at most two values); positiveValue may be null when there is no positive value. */
	public Column toBooleanColumn(String positiveValue) {
		if (values.size() > 3) {
			throw new IllegalArgumentException("A boolean column has at most two values");
		}
		int positive = 0;
		if (positiveValue != null) {
			Integer category = indices.get(positiveValue);
			if (category == null) {
				if (values.size() > 2) {
					throw new IllegalArgumentException("Positive value not in the buffer: " + positiveValue);
				}
				category = values.size();
				values.add(positiveValue);
				indices.put(positiveValue, category);
			}
			positive = category;
		}
		return new CategoricalColumn(data.clone(), new Dictionary(values, positive));
	}

	@Override
	public String toString() {
		return "Nominal Buffer (" + data.length + ")";
	}
}
