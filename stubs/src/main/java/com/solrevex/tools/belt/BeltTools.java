// Stand-in for the SolreVex Studio core: helpers for operators working on belt tables.
package com.solrevex.tools.belt;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.execution.SequentialContext;
import com.solrevex.belt.table.ColumnSelector;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.operator.Operator;

public final class BeltTools {

	private BeltTools() {
	}

	/** A context for the operator's work; it runs the work in the calling thread. */
	public static Context getContext(Operator operator) {
		return new SequentialContext();
	}

	/** Selects the columns without a role. */
	public static ColumnSelector selectRegularColumns(Table table) {
		return table.select().withoutMetaData(ColumnRole.class);
	}

	public static boolean containsMissingValues(Column column) {
		for (int i = 0; i < column.size(); i++) {
			if (column.type().category() == Column.Category.NUMERIC ? Double.isNaN(column.getNumeric(i)) : column.getObject(i) == null) {
				return true;
			}
		}
		return false;
	}

	/** The columns with a role, in table order. */
	public static Table specialSubtable(Table table) {
		return table.columns(table.select().withMetaData(ColumnRole.class).labels());
	}

	/** The columns without a role, in table order. */
	public static Table regularSubtable(Table table) {
		return table.columns(selectRegularColumns(table).labels());
	}

	/** Whether the type is an advanced one (no numbers, categories, date-times or times: text sets, lists, arrays). */
	public static boolean isAdvanced(com.solrevex.belt.column.ColumnType<?> type) {
		return switch (type.id()) {
			case TEXT_SET, TEXT_LIST, REAL_ARRAY -> true;
			default -> false;
		};
	}
}
