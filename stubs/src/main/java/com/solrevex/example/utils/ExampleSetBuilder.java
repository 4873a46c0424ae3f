// Stand-in for the SolreVex Studio core: collects rows, roles and column fillers and builds an in-memory example set.
package com.solrevex.example.utils;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.example.set.SimpleExampleSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntToDoubleFunction;

public class ExampleSetBuilder {

	/** How the data should be held; the stand-in holds every set the same way. */
	public enum DataManagement {
		AUTO, MEMORY_OPTIMIZED, SPEED_OPTIMIZED
	}

	private final List<Attribute> attributes;

	private final List<DataRow> rows = new ArrayList<>();

	private final Map<Attribute, String> roles = new LinkedHashMap<>();

	private final Map<Attribute, IntToDoubleFunction> fillers = new LinkedHashMap<>();

	private int blankSize = 0;

	ExampleSetBuilder(List<Attribute> attributes) {
		this.attributes = new ArrayList<>(attributes);
		// the indices the table gives them, so rows can be filled by attribute before the build
		for (int i = 0; i < this.attributes.size(); i++) {
			this.attributes.get(i).setTableIndex(i);
		}
	}

	/** Adds a row; values[i] belongs to the i-th attribute. */
	public ExampleSetBuilder addRow(double[] values) {
		rows.add(new DoubleArrayDataRow(values.clone()));
		return this;
	}

	/** Adds a row whose column i belongs to the i-th attribute. */
	public ExampleSetBuilder addDataRow(DataRow row) {
		rows.add(row);
		return this;
	}

	/** Adds this many rows of missing values after the added rows (for the column fillers to fill). */
	public ExampleSetBuilder withBlankSize(int numberOfRows) {
		this.blankSize = numberOfRows;
		return this;
	}

	public ExampleSetBuilder withExpectedSize(int numberOfRows) {
		return this;
	}

	public ExampleSetBuilder withOptimizationHint(DataManagement management) {
		return this;
	}

	public ExampleSetBuilder withRole(Attribute attribute, String role) {
		roles.put(attribute, role);
		return this;
	}

	public ExampleSetBuilder withRoles(Map<Attribute, String> roles) {
		this.roles.putAll(roles);
		return this;
	}

	/** Fills the attribute's column of every row with filler(rowIndex). */
	public ExampleSetBuilder withColumnFiller(Attribute attribute, IntToDoubleFunction filler) {
		fillers.put(attribute, filler);
		return this;
	}

	public ExampleSet build() {
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		for (DataRow row : rows) {
			table.addDataRow(row);
		}
		for (int i = 0; i < blankSize; i++) {
			double[] values = new double[attributes.size()];
			Arrays.fill(values, Double.NaN);
			table.addDataRow(new DoubleArrayDataRow(values));
		}
		for (Map.Entry<Attribute, IntToDoubleFunction> filler : fillers.entrySet()) {
			for (int i = 0; i < table.size(); i++) {
				filler.getKey().setValue(table.getDataRow(i), filler.getValue().applyAsDouble(i));
			}
		}
		List<Attribute> regular = new ArrayList<>();
		for (Attribute attribute : attributes) {
			if (!roles.containsKey(attribute)) {
				regular.add(attribute);
			}
		}
		return new SimpleExampleSet(table, regular, roles);
	}
}
