// Stand-in for the SolreVex Studio core: an immutable table of labelled columns of equal height with column metadata.
package com.solrevex.belt.table;

import com.solrevex.belt.util.Order;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.transform.RowTransformer;
import com.solrevex.belt.transform.Transformer;
import com.solrevex.belt.util.ColumnMetaData;

public final class Table implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<String> labels;
	private final List<Column> columns;
	private final Map<String, Integer> indices = new HashMap<>();
	private final Map<String, List<ColumnMetaData>> metaData;
	private final int height;

	Table(List<String> labels, List<Column> columns, Map<String, List<ColumnMetaData>> metaData, int height) {
		this.labels = Collections.unmodifiableList(new ArrayList<>(labels));
		this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
		for (int i = 0; i < labels.size(); i++) {
			if (indices.put(labels.get(i), i) != null) {
				throw new IllegalArgumentException("Duplicate column label: " + labels.get(i));
			}
			if (columns.get(i).size() != height) {
				throw new IllegalArgumentException("Column " + labels.get(i) + " has " + columns.get(i).size() + " rows, not " + height);
			}
		}
		this.metaData = new LinkedHashMap<>();
		metaData.forEach((label, list) -> {
			if (indices.containsKey(label) && !list.isEmpty()) {
				this.metaData.put(label, Collections.unmodifiableList(new ArrayList<>(list)));
			}
		});
		this.height = height;
	}

	public int height() {
		return height;
	}

	public int width() {
		return columns.size();
	}

	public List<String> labels() {
		return labels;
	}

	public String label(int index) {
		return labels.get(index);
	}

	/** The index of the labelled column, -1 if there is none. */
	public int index(String label) {
		Integer index = indices.get(label);
		return index == null ? -1 : index;
	}

	public boolean contains(String label) {
		return indices.containsKey(label);
	}

	public Column column(String label) {
		Integer index = indices.get(label);
		if (index == null) {
			throw new IllegalArgumentException("Unknown column label: " + label);
		}
		return columns.get(index);
	}

	public Column column(int index) {
		return columns.get(index);
	}

	public Column[] columns() {
		return columns.toArray(new Column[0]);
	}

	public List<Column> columnList() {
		return columns;
	}

	/** All metadata of the labelled column. */
	public List<ColumnMetaData> getMetaData(String label) {
		return metaData.getOrDefault(label, Collections.emptyList());
	}

	public <T extends ColumnMetaData> List<T> getMetaData(String label, Class<T> type) {
		List<T> result = new ArrayList<>();
		for (ColumnMetaData md : getMetaData(label)) {
			if (type.isInstance(md)) {
				result.add(type.cast(md));
			}
		}
		return result;
	}

	/** The first metadata of the type for the labelled column, or null. */
	public <T extends ColumnMetaData> T getFirstMetaData(String label, Class<T> type) {
		List<T> list = getMetaData(label, type);
		return list.isEmpty() ? null : list.get(0);
	}

	Map<String, List<ColumnMetaData>> getMetaData() {
		return metaData;
	}

	public ColumnSelector select() {
		return new ColumnSelector(this);
	}

	public Transformer transform(String label) {
		return new Transformer(column(label));
	}

	public Transformer transform(int index) {
		return new Transformer(column(index));
	}

	public RowTransformer transform(List<String> labels) {
		List<Column> selected = new ArrayList<>();
		for (String label : labels) {
			selected.add(column(label));
		}
		return new RowTransformer(selected, height);
	}

	public RowTransformer transform(String... labels) {
		return transform(Arrays.asList(labels));
	}

	/** All columns, row by row. */
	public RowTransformer transform() {
		return new RowTransformer(columns, height);
	}

	/** A table of the given rows of this one, in the given order. */
	public Table rows(int[] rows, Context context) {
		return rows(rows, false);
	}

	public Table rows(int[] rows, boolean preferView) {
		List<Column> selected = new ArrayList<>();
		for (Column column : columns) {
			selected.add(column.rows(rows, preferView));
		}
		return new Table(labels, selected, metaData, rows.length);
	}

	/** A table of the rows whose object in the column at the index passes the filter. */
	public <T> Table filterObjects(int index, Class<T> type, java.util.function.Predicate<T> filter,
			com.solrevex.belt.execution.Workload workload, Context context) {
		Column column = column(index);
		int[] kept = java.util.stream.IntStream.range(0, height).filter(i -> filter.test(type.cast(column.getObject(i)))).toArray();
		return rows(kept, context);
	}

	/** The rows whose value in the numeric column of that label passes the filter. */
	public Table filterNumeric(String label, java.util.function.DoublePredicate filter, com.solrevex.belt.execution.Workload workload,
			Context context) {
		Column column = column(label);
		int[] kept = java.util.stream.IntStream.range(0, height).filter(i -> filter.test(column.getNumeric(i))).toArray();
		return rows(kept, context);
	}

	public Table rows(int start, int end, Context context) {
		int[] rows = new int[end - start];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = start + i;
		}
		return rows(rows, context);
	}

	/** A table with the columns of the given labels, in that order. */
	public Table columns(List<String> labels) {
		List<Column> selected = new ArrayList<>();
		for (String label : labels) {
			selected.add(column(label));
		}
		return new Table(labels, selected, metaData, height);
	}

	/** A table with the columns at the given indices, in that order. */
	public Table columns(int[] indices) {
		List<String> labels = new ArrayList<>();
		for (int index : indices) {
			labels.add(label(index));
		}
		return columns(labels);
	}

	/** A table with columns renamed by the map (old to new label). */
	public Table rename(Map<String, String> renaming) {
		List<String> newLabels = new ArrayList<>();
		Map<String, List<ColumnMetaData>> newMeta = new LinkedHashMap<>();
		for (String label : labels) {
			String newLabel = renaming.getOrDefault(label, label);
			newLabels.add(newLabel);
			if (metaData.containsKey(label)) {
				newMeta.put(newLabel, metaData.get(label));
			}
		}
		return new Table(newLabels, columns, newMeta, height);
	}

	public Table rename(String label, String newLabel) {
		return rename(Collections.singletonMap(label, newLabel));
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("Table (").append(width()).append("x").append(height).append(")\n");
		b.append(String.join(" | ", labels));
		for (int r = 0; r < Math.min(height, 10); r++) {
			b.append('\n');
			for (int c = 0; c < columns.size(); c++) {
				Column column = columns.get(c);
				b.append(c > 0 ? " | " : "").append(column.type().category() == Column.Category.NUMERIC
						? String.valueOf(column.getNumeric(r)) : String.valueOf(column.getObject(r)));
			}
		}
		return b.append(height > 10 ? "\n..." : "").toString();
	}

	/** The rows sorted by the columns in turn (a later column breaks ties of the earlier ones); missing values last. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Table sort(List<String> labels, List<Order> orders, Context context) {
		if (labels.size() != orders.size()) {
			throw new IllegalArgumentException("One order per column needed");
		}
		java.util.Comparator<Integer> comparator = (a, b) -> 0;
		for (int k = 0; k < labels.size(); k++) {
			Column column = column(labels.get(k));
			if (!column.type().hasCapability(Column.Capability.SORTABLE)) {
				throw new UnsupportedOperationException("Column of type " + column.type() + " is not sortable");
			}
			boolean descending = orders.get(k) == Order.DESCENDING;
			java.util.Comparator<Integer> byColumn;
			if (column.type().category() == Column.Category.OBJECT || column.type().category() == Column.Category.CATEGORICAL) {
				java.util.Comparator<Object> values = (java.util.Comparator) column.type().comparator();
				byColumn = (a, b) -> {
					Object x = column.getObject(a);
					Object y = column.getObject(b);
					if (x == null || y == null) {
						return Boolean.compare(x == null, y == null);
					}
					return descending ? values.compare(y, x) : values.compare(x, y);
				};
			} else {
				byColumn = (a, b) -> {
					double x = column.getNumeric(a);
					double y = column.getNumeric(b);
					if (Double.isNaN(x) || Double.isNaN(y)) {
						return Boolean.compare(Double.isNaN(x), Double.isNaN(y));
					}
					return descending ? Double.compare(y, x) : Double.compare(x, y);
				};
			}
			comparator = comparator.thenComparing(byColumn);
		}
		Integer[] indices = new Integer[height];
		for (int i = 0; i < height; i++) {
			indices[i] = i;
		}
		Arrays.sort(indices, comparator);
		return rows(Arrays.stream(indices).mapToInt(Integer::intValue).toArray(), context);
	}
}
