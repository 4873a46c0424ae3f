// Stand-in for the SolreVex Studio core: selects the columns of a table by metadata, type or predicate.
package com.solrevex.belt.table;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.util.ColumnMetaData;

public final class ColumnSelector {

	private final Table table;
	private BiPredicate<Column, String> predicate = (column, label) -> true;

	ColumnSelector(Table table) {
		this.table = table;
	}

	private ColumnSelector and(BiPredicate<Column, String> next) {
		predicate = predicate.and(next);
		return this;
	}

	public ColumnSelector withMetaData(ColumnMetaData metaData) {
		return and((c, label) -> table.getMetaData(label).contains(metaData));
	}

	public ColumnSelector withMetaData(Class<? extends ColumnMetaData> type) {
		return and((c, label) -> !table.getMetaData(label, type).isEmpty());
	}

	public ColumnSelector withoutMetaData(ColumnMetaData metaData) {
		return and((c, label) -> !table.getMetaData(label).contains(metaData));
	}

	public ColumnSelector withoutMetaData(Class<? extends ColumnMetaData> type) {
		return and((c, label) -> table.getMetaData(label, type).isEmpty());
	}

	public ColumnSelector ofTypeId(Column.TypeId typeId) {
		return and((c, label) -> c.type().id() == typeId);
	}

	public ColumnSelector ofCategory(Column.Category category) {
		return and((c, label) -> c.type().category() == category);
	}

	public ColumnSelector matchesPredicate(BiPredicate<Column, String> test) {
		return and(test);
	}

	public List<String> labels() {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < table.width(); i++) {
			if (predicate.test(table.column(i), table.label(i))) {
				result.add(table.label(i));
			}
		}
		return result;
	}

	public List<Column> columns() {
		List<Column> result = new ArrayList<>();
		for (String label : labels()) {
			result.add(table.column(label));
		}
		return result;
	}
}
