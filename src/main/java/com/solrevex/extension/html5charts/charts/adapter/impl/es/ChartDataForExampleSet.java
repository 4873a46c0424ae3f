/*
 * Adapts an example set to ChartData, holding it through a weak reference so the adapter does not
 * keep it alive. Columns are built once in the constructor, one per attribute role including
 * special ones, and kept by attribute name in role-iteration order. Every accessor re-reads the
 * reference and, once the set is gone, returns null, zero or an empty list instead of failing.
 * Rows are wrapped anew on each request.
 */
package com.solrevex.extension.html5charts.charts.adapter.impl.es;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.ChartDataRow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link ChartData} adapter for an {@link ExampleSet} object.
 */
public class ChartDataForExampleSet implements ChartData {
	
	private WeakReference<ExampleSet> exampleSetWeakReference;

	/**
	 * LinkedHashMap keeps the role order; a repeated attribute name would replace the earlier
	 * column while keeping its position.
	 */
	private Map<String, ChartDataColumn> columnMap;

	/**
	 * Creates an {@link ChartData} adapter for an {@link ExampleSet}.
	 *
	 * @param exampleSet
	 * 		to adapt. Must not be {@code null}.
	 */
	public ChartDataForExampleSet(ExampleSet exampleSet) {
		if (exampleSet == null) {
			throw new IllegalArgumentException("exampleSet must not be null!");
		}
		this.exampleSetWeakReference = new WeakReference<>(exampleSet);

		initAdapter(exampleSet);
	}

	@Override
	public String getName() {
		ExampleSet exampleSet = exampleSetWeakReference.get();
		return exampleSet != null ? exampleSet.getName() : null;
	}

	@Override
	public String getSource() {
		ExampleSet exampleSet = exampleSetWeakReference.get();
		return exampleSet != null ? exampleSet.getSource() : null;
	}

	@Override
	public int size() {
		ExampleSet exampleSet = exampleSetWeakReference.get();
		return exampleSet != null ? exampleSet.size() : 0;
	}

	@Override
	public List<ChartDataColumn> getAllColumns() {
		// Returns a copy, so callers cannot alter the cached map through the list.
		return exampleSetWeakReference.get() != null ? new ArrayList<>(columnMap.values()) : Collections.emptyList();
	}

	@Override
	public ChartDataColumn getIDColumn() {
		ExampleSet exampleSet = exampleSetWeakReference.get();
		Attribute idAtt = exampleSet != null ? exampleSet.getAttributes().getId() : null;
		if (idAtt != null) {
			// ID and label are looked up by attribute name on every call, so they resolve to the
			// column cached under that name, or null if there is none.
			return getColumn(idAtt.getName());
		}
		return null;
	}

	@Override
	public ChartDataColumn getLabelColumn() {
		ExampleSet exampleSet = exampleSetWeakReference.get();
		Attribute labelAtt = exampleSet != null ? exampleSet.getAttributes().getLabel() : null;
		if (labelAtt != null) {
			return getColumn(labelAtt.getName());
		}
		return null;
	}

	@Override
	public ChartDataColumn getColumn(String columnName) {
		ExampleSet exampleSet = exampleSetWeakReference.get();
		return exampleSet != null ? columnMap.get(columnName) : null;
	}

	@Override
	public ChartDataRow getRow(int index) {
		ExampleSet exampleSet = exampleSetWeakReference.get();
		return exampleSet != null ? new ChartDataRowForExampleSet(exampleSet.getExample(index)) : null;
	}

	ExampleSet getExampleSet() {
		return exampleSetWeakReference.get();
	}

	private void initAdapter(ExampleSet exampleSet) {
		// Columns are a snapshot: attributes added to or removed from the set afterwards are not
		// reflected.
		this.columnMap = new LinkedHashMap<>();
		Iterator<AttributeRole> roleIterator = exampleSet.getAttributes().allAttributeRoles();
		while (roleIterator.hasNext()) {
			AttributeRole role = roleIterator.next();
			Attribute att = role.getAttribute();
			// The column gets this adapter so that its statistics can reach the example set.
			ChartDataColumnForExampleSet columnImpl = new ChartDataColumnForExampleSet(this, att, role.isSpecial());
			columnMap.put(att.getName(), columnImpl);
		}
	}

}
