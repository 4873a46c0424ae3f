// Stand-in for the SolreVex Studio core: an example table held in memory.
package com.solrevex.example.table;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SimpleExampleSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemoryExampleTable implements GrowingExampleTable {

	private static final long serialVersionUID = 1L;

	private final List<Attribute> columns = new ArrayList<>();

	private final List<DataRow> rows = new ArrayList<>();

	private final Map<String, Object> userData = new java.util.HashMap<>();

	@Override
	public Object getUserData(String key) {
		return userData.get(key);
	}

	@Override
	public Object setUserData(String key, Object value) {
		return userData.put(key, value);
	}

	public MemoryExampleTable(Attribute... attributes) {
		this(Arrays.asList(attributes));
	}

	public MemoryExampleTable(List<Attribute> attributes) {
		for (Attribute attribute : attributes) {
			addAttribute(attribute);
		}
	}

	public MemoryExampleTable(List<Attribute> attributes, List<DataRow> rows) {
		this(attributes);
		this.rows.addAll(rows);
	}

	@Override
	public int size() {
		return rows.size();
	}

	@Override
	public DataRow getDataRow(int index) {
		return rows.get(index);
	}

	@Override
	public void addDataRow(DataRow row) {
		rows.add(row);
	}

	public void clear() {
		rows.clear();
	}

	@Override
	public Attribute[] getAttributes() {
		return columns.stream().filter(a -> a != null).toArray(Attribute[]::new);
	}

	@Override
	public Attribute getAttribute(int index) {
		return index >= 0 && index < columns.size() ? columns.get(index) : null;
	}

	@Override
	public int getAttributeCount() {
		return columns.size();
	}

	@Override
	public int getNumberOfAttributes() {
		return (int) columns.stream().filter(a -> a != null).count();
	}

	@Override
	public int addAttribute(Attribute attribute) {
		int index = columns.size();
		columns.add(attribute);
		attribute.setTableIndex(index);
		return index;
	}

	@Override
	public void removeAttribute(Attribute attribute) {
		int index = attribute.getTableIndex();
		if (index >= 0 && index < columns.size()) {
			columns.set(index, null);
		}
	}

	@Override
	public ExampleSet createExampleSet() {
		return createExampleSet(new HashMap<>());
	}

	@Override
	public ExampleSet createExampleSet(Attribute labelAttribute) {
		Map<Attribute, String> special = new HashMap<>();
		if (labelAttribute != null) {
			special.put(labelAttribute, "label");
		}
		return createExampleSet(special);
	}

	@Override
	public ExampleSet createExampleSet(Map<Attribute, String> specialAttributes) {
		return new SimpleExampleSet(this, null, specialAttributes);
	}

	@Override
	public String toString() {
		return "ExampleTable, " + getNumberOfAttributes() + " attributes, " + size() + " rows";
	}
}
