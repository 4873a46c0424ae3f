// Stand-in for the SolreVex Studio core: design-time description of a belt table (columns, types, roles, values).
package com.solrevex.operator.ports.metadata.table;

import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.MDInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.ColumnMetaData;
import com.solrevex.operator.ports.metadata.MetaData;

public class TableMetaData extends MetaData {

	private Map<String, ColumnInfo> columns = new LinkedHashMap<>();
	private Map<String, List<ColumnMetaData>> columnMetaData = new LinkedHashMap<>();
	private int height = -1;

	/** Meta data of a table about which nothing is known. */
	public TableMetaData() {
		super(IOTable.class);
	}

	/** Meta data describing the table of the IOTable (the shortened flag is ignored here). */
	public TableMetaData(IOTable ioTable, boolean shortened) {
		super(IOTable.class);
		Table table = ioTable.getTable();
		for (int i = 0; i < table.width(); i++) {
			String label = table.label(i);
			columns.put(label, ColumnInfoBuilder.of(table.column(i)));
			if (!table.getMetaData(label).isEmpty()) {
				columnMetaData.put(label, new ArrayList<>(table.getMetaData(label)));
			}
		}
		height = table.height();
	}

	TableMetaData(Map<String, ColumnInfo> columns, Map<String, List<ColumnMetaData>> columnMetaData, int height) {
		super(IOTable.class);
		this.columns = new LinkedHashMap<>(columns);
		columnMetaData.forEach((label, list) -> {
			if (columns.containsKey(label) && !list.isEmpty()) {
				this.columnMetaData.put(label, new ArrayList<>(list));
			}
		});
		this.height = height;
	}

	public Set<String> labels() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(columns.keySet()));
	}

	/** The info of the labelled column, null if there is none. */
	public ColumnInfo column(String label) {
		return columns.get(label);
	}

	public boolean contains(String label) {
		return columns.containsKey(label);
	}

	Map<String, ColumnInfo> columnInfos() {
		return columns;
	}

	Map<String, List<ColumnMetaData>> columnMetaData() {
		return columnMetaData;
	}

	/** The number of rows, -1 when unknown. */
	int rows() {
		return height;
	}

	public List<ColumnMetaData> getColumnMetaData(String label) {
		return Collections.unmodifiableList(columnMetaData.getOrDefault(label, Collections.emptyList()));
	}

	/** The first column metadata of the type for the label, or null. */
	public <T extends ColumnMetaData> T getFirstColumnMetaData(String label, Class<T> type) {
		for (ColumnMetaData md : getColumnMetaData(label)) {
			if (type.isInstance(md)) {
				return type.cast(md);
			}
		}
		return null;
	}

	/** The labels of the columns carrying metadata of the type. */
	public List<String> selectByColumnMetaData(Class<? extends ColumnMetaData> type) {
		List<String> result = new ArrayList<>();
		for (String label : columns.keySet()) {
			if (getFirstColumnMetaData(label, type) != null) {
				result.add(label);
			}
		}
		return result;
	}

	@Override
	public TableMetaData clone() {
		TableMetaData clone = (TableMetaData) super.clone();
		clone.columns = new LinkedHashMap<>(columns);
		clone.columnMetaData = new LinkedHashMap<>();
		columnMetaData.forEach((label, list) -> clone.columnMetaData.put(label, new ArrayList<>(list)));
		return clone;
	}

	@Override
	public String getDescription() {
		StringBuilder b = new StringBuilder("Table: ").append(height < 0 ? "unknown number of" : String.valueOf(height))
				.append(" rows, ").append(columns.size()).append(" columns");
		columns.forEach((label, info) -> b.append("\n").append(label).append(": ").append(info)
				.append(columnMetaData.containsKey(label) ? " " + columnMetaData.get(label) : ""));
		return b.toString();
	}

	private SetRelation columnSetRelation = SetRelation.EQUAL;

	/** How the known columns relate to the columns at run time. */
	public SetRelation getColumnSetRelation() {
		return columnSetRelation;
	}

	void setColumnSetRelation(SetRelation relation) {
		this.columnSetRelation = relation;
	}

	/** The number of rows, unknown when not known. */
	public MDInteger height() {
		return height < 0 ? new MDInteger() : new MDInteger(height);
	}

	/** A copy with the columns renamed by the map (old to new label), keeping order, infos and metadata. */
	public TableMetaData rename(Map<String, String> renaming) {
		Map<String, ColumnInfo> newColumns = new LinkedHashMap<>();
		Map<String, List<ColumnMetaData>> newMeta = new LinkedHashMap<>();
		columns.forEach((label, info) -> {
			String newLabel = renaming.getOrDefault(label, label);
			if (newColumns.put(newLabel, info) != null) {
				throw new IllegalArgumentException("Duplicate column label: " + newLabel);
			}
			if (columnMetaData.containsKey(label)) {
				newMeta.put(newLabel, columnMetaData.get(label));
			}
		});
		TableMetaData renamed = new TableMetaData(newColumns, newMeta, height);
		renamed.columnSetRelation = columnSetRelation;
		return renamed;
	}

	/** A copy with another number of rows. */
	public TableMetaData withHeight(int rows) {
		TableMetaData copy = clone();
		copy.height = rows;
		return copy;
	}

	/** The labels of the columns carrying the metadata (e.g. a role). */
	public Set<String> selectByColumnMetaData(ColumnMetaData metaData) {
		Set<String> result = new java.util.LinkedHashSet<>();
		for (String label : columns.keySet()) {
			if (getColumnMetaData(label).contains(metaData)) {
				result.add(label);
			}
		}
		return result;
	}
}
