// Stand-in for the SolreVex Studio core: user errors and setup errors about tables.
package com.solrevex.tools.belt;
import com.solrevex.belt.execution.Context;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Tables;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.MetaDataErrorWithoutI18n;

public final class BeltErrorTools {

	private BeltErrorTools() {
	}

	/** Takes problem messages and adds them to the port as setup errors of the severity. */
	public static Consumer<String> createPortErrorConsumer(InputPort port, ProcessSetupError.Severity severity) {
		return message -> port.addError(new MetaDataErrorWithoutI18n(severity, port, message));
	}

	/** The table must have the schema's columns (more if SUPERSET) of the schema's types. */
	public static void requireCompatibleColumns(Operator operator, Table table, Table schema,
			Tables.ColumnSetRequirement columnSetRequirement, Tables.TypeRequirement... typeRequirements) throws UserError {
		List<Tables.TypeRequirement> requirements = Arrays.asList(typeRequirements);
		for (String label : schema.labels()) {
			if (!table.contains(label)) {
				throw new AttributeNotFoundError(operator, null, label);
			}
			Column.TypeId expected = schema.column(label).type().id();
			Column.TypeId actual = table.column(label).type().id();
			boolean intForReal = expected == Column.TypeId.REAL && actual == Column.TypeId.INTEGER_53_BIT
					&& requirements.contains(Tables.TypeRequirement.ALLOW_INT_FOR_REAL);
			if (requirements.contains(Tables.TypeRequirement.REQUIRE_MATCHING_TYPES) && expected != actual && !intForReal) {
				throw new UserError(operator, "columns.type_mismatch", label, actual, expected);
			}
		}
		if (columnSetRequirement == Tables.ColumnSetRequirement.EQUAL && table.width() != schema.width()) {
			throw new UserError(operator, "columns.set_mismatch", table.labels(), schema.labels());
		}
	}

	/** As {@link #requireCompatibleColumns} for the table's regular columns (those without a role). */
	public static void requireCompatibleRegulars(Operator operator, Table table, Table schema,
			Tables.ColumnSetRequirement columnSetRequirement, Tables.TypeRequirement... typeRequirements) throws UserError {
		requireCompatibleColumns(operator, BeltTools.regularSubtable(table), schema, columnSetRequirement, typeRequirements);
	}

	/** Fails with "nonnumeric_column" at the first column that is not numeric. */
	public static void onlyNumeric(Table table, String origin, Operator operator) throws UserError {
		for (int i = 0; i < table.width(); i++) {
			if (table.column(i).type().category() != Column.Category.NUMERIC) {
				throw new UserError(operator, "nonnumeric_column", table.label(i), origin);
			}
		}
	}

	/** Fails with "missing_values" at the first missing value of any column. */
	public static void onlyNonMissingValues(Table table, String origin, Context context, Operator operator) throws UserError {
		for (int i = 0; i < table.width(); i++) {
			if (BeltTools.containsMissingValues(table.column(i))) {
				throw new UserError(operator, "missing_values", origin, table.label(i));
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
