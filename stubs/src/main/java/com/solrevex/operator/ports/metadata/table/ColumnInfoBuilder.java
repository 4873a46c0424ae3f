// Stand-in for the SolreVex Studio core: builds column infos; each build() returns a new, separate info.
package com.solrevex.operator.ports.metadata.table;

import com.solrevex.operator.ports.metadata.SetRelation;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;

public final class ColumnInfoBuilder {

	private ColumnType<?> type;
	private final Set<String> values = new LinkedHashSet<>();
	private boolean isBoolean;
	private int missings = -1;

	public ColumnInfoBuilder(ColumnType<?> type) {
		this.type = type;
	}

	public ColumnInfoBuilder(Column.TypeId typeId) {
		this(ColumnType.forId(typeId));
	}

	public ColumnInfoBuilder(ColumnInfo info) {
		this.type = info.getType().orElse(null);
		this.values.addAll(info.getDictionary().getValueSet());
		this.isBoolean = info.getDictionary().isBoolean();
		this.missings = info.missings();
		this.valueSetRelation = info.getValueSetRelation();
	}

	public ColumnInfoBuilder setType(ColumnType<?> type) {
		this.type = type;
		return this;
	}

	public ColumnInfoBuilder addDictionaryValues(Collection<String> dictionaryValues) {
		values.addAll(dictionaryValues);
		return this;
	}

	public ColumnInfoBuilder setMissings(int missings) {
		this.missings = missings;
		return this;
	}

	public ColumnInfo build() {
		return new ColumnInfo(type, new DictionaryInfo(values, isBoolean), missings).withValueSetRelation(valueSetRelation);
	}

	static ColumnInfo of(Column column) {
		ColumnInfoBuilder builder = new ColumnInfoBuilder(column.type());
		if (column.type().category() == Column.Category.CATEGORICAL) {
			builder.values.addAll(column.getDictionary().getValueSet());
			builder.isBoolean = column.getDictionary().isBoolean();
		}
		int missing = 0;
		for (int i = 0; i < column.size(); i++) {
			if (column.type().category() == Column.Category.NUMERIC ? Double.isNaN(column.getNumeric(i)) : column.getObject(i) == null) {
				missing++;
			}
		}
		return builder.setMissings(missing).build();
	}

	private SetRelation valueSetRelation = SetRelation.EQUAL;

	/** Sets the known nominal values (replacing those known before) and how they relate to the run-time values. */
	public ColumnInfoBuilder setDictionaryValues(Set<String> dictionaryValues, SetRelation relation) {
		values.clear();
		values.addAll(dictionaryValues);
		valueSetRelation = relation;
		return this;
	}

	/** Makes the column a boolean nominal one of the positive and negative value (either may be null). */
	ColumnInfoBuilder setBooleanValues(String positive, String negative) {
		type = ColumnType.NOMINAL;
		values.clear();
		if (positive != null) {
			values.add(positive);
		}
		if (negative != null) {
			values.add(negative);
		}
		isBoolean = true;
		return this;
	}
}
