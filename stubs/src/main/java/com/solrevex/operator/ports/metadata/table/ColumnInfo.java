// Stand-in for the SolreVex Studio core: design-time description of a table column (type, nominal values, missings).
package com.solrevex.operator.ports.metadata.table;

import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.belt.column.Column;
import java.io.Serializable;
import java.util.Optional;

import com.solrevex.belt.column.ColumnType;

public final class ColumnInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ColumnType<?> type;
	private final DictionaryInfo dictionary;
	private final int missings;

	ColumnInfo(ColumnType<?> type, DictionaryInfo dictionary, int missings) {
		this.type = type;
		this.dictionary = dictionary;
		this.missings = missings;
	}

	/** The column type, empty when unknown. */
	public Optional<ColumnType<?>> getType() {
		return Optional.ofNullable(type);
	}

	/** The known nominal values; empty for columns that are not nominal. */
	public DictionaryInfo getDictionary() {
		return dictionary;
	}

	/** The number of missing values, -1 when unknown. */
	int missings() {
		return missings;
	}

	@Override
	public String toString() {
		return (type == null ? "unknown" : type.toString()) + (dictionary.getValueSet().isEmpty() ? "" : " " + dictionary);
	}

	/** Whether the column is nominal; UNKNOWN when the type is not known. */
	public MetaDataInfo isNominal() {
		if (type == null) {
			return MetaDataInfo.UNKNOWN;
		}
		return type.id() == Column.TypeId.NOMINAL ? MetaDataInfo.YES : MetaDataInfo.NO;
	}

	/** Whether the column has missing values: unknown when their number is not known. */
	public MetaDataInfo hasMissingValues() {
		return missings < 0 ? MetaDataInfo.UNKNOWN : missings > 0 ? MetaDataInfo.YES : MetaDataInfo.NO;
	}

	/** The number of missing values, unknown when not known. */
	public MDInteger getMissingValues() {
		return missings < 0 ? new MDInteger() : new MDInteger(missings);
	}

	/** How the known nominal values relate to the values at run time. */
	public SetRelation getValueSetRelation() {
		return valueSetRelation;
	}

	private SetRelation valueSetRelation = SetRelation.EQUAL;

	ColumnInfo withValueSetRelation(SetRelation relation) {
		this.valueSetRelation = relation;
		return this;
	}

	/** The range of a numerical column's values; the stand-in's meta data holds no ranges. */
	public Optional<String> getNumericRange() {
		return Optional.empty();
	}

	/** The range of a date-time or time column's values; the stand-in's meta data holds no ranges. */
	public <T> Optional<String> getObjectRange(Class<T> type) {
		return Optional.empty();
	}
}
