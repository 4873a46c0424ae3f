// Stand-in for the SolreVex Studio core: fits a table to the columns of another (a model's training header).
package com.solrevex.belt.table;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.belt.column.CategoricalColumn;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.column.Dictionary;
import com.solrevex.belt.column.NumericColumn;

public final class Tables {

	/** What happens to columns: REORDER gives the schema's columns in the schema's order (others are left out). */
	public enum ColumnHandling {
		REORDER, REORDER_KEEP_ADDITIONAL
	}

	/** CHANGE gives nominal columns the schema's dictionary (values it lacks are added after); UNCHANGED keeps them. */
	public enum DictionaryHandling {
		CHANGE, UNCHANGED
	}

	public enum ColumnSetRequirement {
		EQUAL, SUPERSET, SUBSET
	}

	public enum TypeRequirement {
		REQUIRE_MATCHING_TYPES, ALLOW_INT_FOR_REAL
	}

	private Tables() {
	}

	public static Table adapt(Table table, Table schema, ColumnHandling columnHandling, DictionaryHandling dictionaryHandling) {
		List<String> labels = new ArrayList<>();
		List<Column> columns = new ArrayList<>();
		for (String label : schema.labels()) {
			if (!table.contains(label)) {
				continue;
			}
			Column column = table.column(label);
			Column schemaColumn = schema.column(label);
			if (schemaColumn.type().id() == Column.TypeId.REAL && column.type().id() == Column.TypeId.INTEGER_53_BIT) {
				double[] values = new double[column.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = column.getNumeric(i);
				}
				column = new NumericColumn(ColumnType.REAL, values);
			} else if (dictionaryHandling == DictionaryHandling.CHANGE && column instanceof CategoricalColumn
					&& schemaColumn instanceof CategoricalColumn) {
				column = remap((CategoricalColumn) column, schemaColumn.getDictionary());
			}
			labels.add(label);
			columns.add(column);
		}
		if (columnHandling == ColumnHandling.REORDER_KEEP_ADDITIONAL) {
			for (String label : table.labels()) {
				if (!schema.contains(label)) {
					labels.add(label);
					columns.add(table.column(label));
				}
			}
		}
		return new Table(labels, columns, table.getMetaData(), table.height());
	}

	private static Column remap(CategoricalColumn column, Dictionary schemaDictionary) {
		List<String> values = new ArrayList<>();
		values.add(null);
		for (int i = 1; i <= schemaDictionary.maximalIndex(); i++) {
			values.add(schemaDictionary.get(i));
		}
		int[] data = new int[column.size()];
		for (int i = 0; i < data.length; i++) {
			String value = (String) column.getObject(i);
			if (value != null) {
				int index = values.indexOf(value);
				if (index < 0) {
					index = values.size();
					values.add(value);
				}
				data[i] = index;
			}
		}
		return new CategoricalColumn(data, new Dictionary(values));
	}
}
