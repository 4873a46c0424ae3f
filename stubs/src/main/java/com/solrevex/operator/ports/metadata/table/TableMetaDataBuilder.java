// Stand-in for the SolreVex Studio core: builds table meta data by adding, replacing and removing column infos and metadata.
package com.solrevex.operator.ports.metadata.table;

import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.operator.ports.metadata.MDNumber;
import com.solrevex.belt.column.ColumnType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.solrevex.belt.util.ColumnMetaData;

public final class TableMetaDataBuilder {

	private final Map<String, ColumnInfo> columns = new LinkedHashMap<>();
	private final Map<String, List<ColumnMetaData>> columnMetaData = new LinkedHashMap<>();
	private int height;

	/** A builder for meta data of a table with the given number of rows and no columns. */
	public TableMetaDataBuilder(int rows) {
		this.height = rows;
	}

	/** A builder starting from the columns and metadata of the given meta data. */
	public TableMetaDataBuilder(TableMetaData metaData) {
		this.height = metaData.rows();
		this.columnSetRelation = metaData.getColumnSetRelation();
		columns.putAll(metaData.columnInfos());
		metaData.columnMetaData().forEach((label, list) -> columnMetaData.put(label, new ArrayList<>(list)));
	}

	private void checkExisting(String label) {
		if (!columns.containsKey(label)) {
			throw new IllegalArgumentException("Unknown column label: " + label);
		}
	}

	public TableMetaDataBuilder add(String label, ColumnInfo info) {
		if (label == null || columns.containsKey(label)) {
			throw new IllegalArgumentException("Column label already used or null: " + label);
		}
		columns.put(label, info);
		return this;
	}

	/** Replaces the info of the label, keeping position and metadata; a label not yet known is added. */
	public TableMetaDataBuilder replace(String label, ColumnInfo info) {
		if (label == null) {
			checkExisting(label);
		}
		columns.put(label, info);
		return this;
	}

	public TableMetaDataBuilder remove(String label) {
		checkExisting(label);
		columns.remove(label);
		columnMetaData.remove(label);
		return this;
	}

	public TableMetaDataBuilder rename(String label, String newLabel) {
		checkExisting(label);
		if (!label.equals(newLabel) && columns.containsKey(newLabel)) {
			throw new IllegalArgumentException("Column label already used: " + newLabel);
		}
		Map<String, ColumnInfo> renamed = new LinkedHashMap<>();
		columns.forEach((l, c) -> renamed.put(l.equals(label) ? newLabel : l, c));
		columns.clear();
		columns.putAll(renamed);
		List<ColumnMetaData> md = columnMetaData.remove(label);
		if (md != null) {
			columnMetaData.put(newLabel, md);
		}
		return this;
	}

	/** Adds column metadata; one that is unique per column replaces metadata of its type. */
	public TableMetaDataBuilder addColumnMetaData(String label, ColumnMetaData md) {
		checkExisting(label);
		List<ColumnMetaData> list = columnMetaData.computeIfAbsent(label, l -> new ArrayList<>());
		if (md.uniqueness() == ColumnMetaData.Uniqueness.COLUMN) {
			list.removeIf(existing -> existing.type().equals(md.type()));
		}
		if (!list.contains(md)) {
			list.add(md);
		}
		return this;
	}

	public TableMetaDataBuilder removeColumnMetaData(String label, ColumnMetaData md) {
		checkExisting(label);
		List<ColumnMetaData> list = columnMetaData.get(label);
		if (list != null) {
			list.remove(md);
		}
		return this;
	}

	public TableMetaDataBuilder removeColumnMetaData(String label, Class<? extends ColumnMetaData> type) {
		checkExisting(label);
		List<ColumnMetaData> list = columnMetaData.get(label);
		if (list != null) {
			list.removeIf(type::isInstance);
		}
		return this;
	}

	public List<ColumnMetaData> getColumnMetaData(String label) {
		return new ArrayList<>(columnMetaData.getOrDefault(label, new ArrayList<>()));
	}

	public <T extends ColumnMetaData> T getFirstColumnMetaData(String label, Class<T> type) {
		for (ColumnMetaData md : getColumnMetaData(label)) {
			if (type.isInstance(md)) {
				return type.cast(md);
			}
		}
		return null;
	}

	/** The info of the labelled column, null if there is none. */
	public ColumnInfo column(String label) {
		return columns.get(label);
	}

	public boolean contains(String label) {
		return columns.containsKey(label);
	}

	public Set<String> labels() {
		return new LinkedHashSet<>(columns.keySet());
	}

	public TableMetaData build() {
		TableMetaData metaData = new TableMetaData(columns, columnMetaData, height);
		metaData.setColumnSetRelation(columnSetRelation);
		return metaData;
	}

	private SetRelation columnSetRelation = SetRelation.EQUAL;

	/** Merges the relation of the known columns to the run-time columns with the given one. */
	public TableMetaDataBuilder mergeColumnSetRelation(SetRelation relation) {
		columnSetRelation = columnSetRelation.merge(relation);
		return this;
	}

	/** Adds (or replaces, dropping its metadata) a boolean nominal column of the positive and negative value. */
	public TableMetaDataBuilder addBoolean(String label, String positiveValue, String negativeValue, MDInteger missings) {
		ColumnInfoBuilder info = new ColumnInfoBuilder(ColumnType.NOMINAL).setBooleanValues(positiveValue, negativeValue);
		if (missings != null && missings.isKnown()) {
			info.setMissings(missings.getNumber());
		}
		if (columns.containsKey(label)) {
			columnMetaData.remove(label);
			columns.put(label, info.build());
			return this;
		}
		return add(label, info.build());
	}

	public TableMetaDataBuilder addColumnMetaData(String label, List<ColumnMetaData> mds) {
		for (ColumnMetaData md : mds) {
			addColumnMetaData(label, md);
		}
		return this;
	}

	/** Replaces the info of the label by one of the type with the missing values. */
	public TableMetaDataBuilder replace(String label, ColumnType<?> type, MDInteger missings) {
		ColumnInfoBuilder info = new ColumnInfoBuilder(type);
		if (missings != null && missings.isKnown()) {
			info.setMissings(missings.getNumber());
		}
		return replace(label, info.build());
	}

	/** Sets the (possibly unknown) number of rows. */
	public TableMetaDataBuilder updateHeight(MDInteger rows) {
		height = rows.getRelation() == MDNumber.Relation.EQUAL ? rows.getNumber() : -1;
		return this;
	}

	/** Adds a column of the type (null: unknown) with the missing values. */
	public TableMetaDataBuilder add(String label, ColumnType<?> type, MDInteger missings) {
		return add(label, withMissings(new ColumnInfoBuilder(type), missings).build());
	}

	/** A builder for meta data of a table with the given (possibly unknown) number of rows and no columns. */
	public TableMetaDataBuilder(MDInteger rows) {
		this(rows.getRelation() == MDNumber.Relation.EQUAL ? rows.getNumber() : -1);
	}

	/** Adds a nominal column of the known values (null: none known) with their relation and the missing values. */
	public TableMetaDataBuilder addNominal(String label, Set<String> values, SetRelation valueSetRelation, MDInteger missings) {
		ColumnInfoBuilder info = new ColumnInfoBuilder(ColumnType.NOMINAL);
		if (values != null) {
			info.setDictionaryValues(values, valueSetRelation);
		}
		return add(label, withMissings(info, missings).build());
	}

	/** Adds a date-time column with the missing values; the stand-in's column info keeps no range. */
	public TableMetaDataBuilder addDateTime(String label, com.solrevex.tools.math.container.Range range, SetRelation rangeRelation,
			MDInteger missings) {
		return add(label, withMissings(new ColumnInfoBuilder(ColumnType.DATETIME), missings).build());
	}

	private static ColumnInfoBuilder withMissings(ColumnInfoBuilder info, MDInteger missings) {
		if (missings != null && missings.isKnown()) {
			info.setMissings(missings.getNumber());
		}
		return info;
	}
}
