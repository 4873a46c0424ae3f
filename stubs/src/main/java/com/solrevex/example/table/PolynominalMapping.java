// Stand-in for the SolreVex Studio core: a nominal mapping of any number of values.
package com.solrevex.example.table;

import com.solrevex.example.AttributeTypeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolynominalMapping implements NominalMapping {

	private static final long serialVersionUID = 1L;

	private ArrayList<String> values = new ArrayList<>();

	private HashMap<String, Integer> indices = new HashMap<>();

	public PolynominalMapping() {}

	public PolynominalMapping(NominalMapping other) {
		for (String value : other.getValues()) {
			mapString(value);
		}
	}

	public PolynominalMapping(Map<Integer, String> map) {
		map.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> mapString(e.getValue()));
	}

	@Override
	public int mapString(String value) {
		if (value == null) {
			return -1;
		}
		Integer index = indices.get(value);
		if (index != null) {
			return index;
		}
		checkCanAdd(value);
		values.add(value);
		indices.put(value, values.size() - 1);
		return values.size() - 1;
	}

	protected void checkCanAdd(String value) {}

	@Override
	public String mapIndex(int index) {
		if (index < 0 || index >= values.size()) {
			throw new AttributeTypeException("Cannot map index of nominal attribute to nominal value: index " + index
					+ " is out of bounds (" + values.size() + " values)");
		}
		return values.get(index);
	}

	@Override
	public int getIndex(String value) {
		Integer index = value == null ? null : indices.get(value);
		return index == null ? -1 : index;
	}

	@Override
	public List<String> getValues() {
		return Collections.unmodifiableList(values);
	}

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public void clear() {
		values.clear();
		indices.clear();
	}

	/** The second value counts as positive, the first as negative, as for two-valued labels. */
	@Override
	public int getPositiveIndex() {
		if (values.size() > 2) {
			throw new UnsupportedOperationException("The mapping holds more than two values, so it has no positive value.");
		}
		return values.size() < 2 ? -1 : 1;
	}

	@Override
	public String getPositiveString() {
		int index = getPositiveIndex();
		return index < 0 ? null : values.get(index);
	}

	@Override
	public int getNegativeIndex() {
		if (values.size() > 2) {
			throw new UnsupportedOperationException("The mapping holds more than two values, so it has no negative value.");
		}
		return values.isEmpty() ? -1 : 0;
	}

	@Override
	public String getNegativeString() {
		int index = getNegativeIndex();
		return index < 0 ? null : values.get(index);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object clone() {
		try {
			PolynominalMapping copy = (PolynominalMapping) super.clone();
			copy.values = (ArrayList<String>) values.clone();
			copy.indices = (HashMap<String, Integer>) indices.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NominalMapping && getClass() == o.getClass() && values.equals(((NominalMapping) o).getValues());
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
