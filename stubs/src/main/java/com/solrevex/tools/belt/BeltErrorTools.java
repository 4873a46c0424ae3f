// Stand-in for the SolreVex Studio core: checks of belt tables that end in user errors.
package com.solrevex.tools.belt;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Table;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

public final class BeltErrorTools {

	private BeltErrorTools() {}

	/** Fails with "nonnumeric_column" at the first column that is not numeric. */
	public static void onlyNumeric(Table table, String origin, Operator operator) throws UserError {
		for (int i = 0; i < table.width(); i++) {
			if (table.column(i).type().category() != Column.Category.NUMERIC) {
				throw new UserError(operator, "nonnumeric_column", table.label(i), origin);
			}
		}
	}

	/** Fails with "infinite_values" (or "missing_values" unless missing values are allowed) at the first such value. */
	public static void onlyFiniteValues(Table table, boolean allowMissing, String origin, Context context, Operator operator)
			throws UserError {
		for (int i = 0; i < table.width(); i++) {
			Column column = table.column(i);
			for (int row = 0; row < column.size(); row++) {
				double value = column.getNumeric(row);
				if (Double.isNaN(value)) {
					if (!allowMissing) {
						throw new UserError(operator, "missing_values", origin, table.label(i));
					}
				} else if (Double.isInfinite(value)) {
					throw new UserError(operator, "infinite_values", origin, table.label(i));
				}
			}
		}
	}
}
