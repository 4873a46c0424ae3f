// Stand-in for the SolreVex Studio core: refuses a table that has a kind its operator declares unsupported.
package com.solrevex.operator;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.tools.belt.BeltTools;

public class TableCapabilityCheck {

	private final TableCapabilityProvider provider;

	public TableCapabilityCheck(TableCapabilityProvider provider) {
		this.provider = provider;
	}

	/** Fails with "table_capability.unsupported" at the first kind the table has that the provider refuses. */
	public void checkCapabilities(Table table, Operator operator) throws UserError {
		Set<TableCapability> unsupported = provider.unsupported();
		for (TableCapability capability : capabilitiesOf(table)) {
			if (unsupported.contains(capability)) {
				throw new UserError(operator, "table_capability.unsupported", capability);
			}
		}
	}

	/** The kinds the table has: its regular columns' types and missing values, its label and weight. */
	static Set<TableCapability> capabilitiesOf(Table table) {
		Set<TableCapability> result = EnumSet.noneOf(TableCapability.class);
		for (Column column : BeltTools.selectRegularColumns(table).columns()) {
			Column.TypeId id = column.type().id();
			if (id == Column.TypeId.NOMINAL) {
				result.add(column.getDictionary().size() == 2 ? TableCapability.TWO_CLASS_COLUMNS : TableCapability.NOMINAL_COLUMNS);
			} else if (column.type().category() == Column.Category.NUMERIC) {
				result.add(TableCapability.NUMERIC_COLUMNS);
			} else if (id == Column.TypeId.DATE_TIME) {
				result.add(TableCapability.DATE_TIME_COLUMNS);
			} else if (id == Column.TypeId.TIME) {
				result.add(TableCapability.TIME_COLUMNS);
			} else {
				result.add(TableCapability.ADVANCED_COLUMNS);
			}
			if (BeltTools.containsMissingValues(column)) {
				result.add(TableCapability.MISSING_VALUES);
			}
		}
		List<Column> labels = table.select().withMetaData(ColumnRole.LABEL).columns();
		if (labels.isEmpty()) {
			result.add(TableCapability.NO_LABEL);
		} else if (labels.size() > 1) {
			result.add(TableCapability.MULTIPLE_LABELS);
		} else {
			Column label = labels.get(0);
			if (label.type().category() == Column.Category.NUMERIC) {
				result.add(TableCapability.NUMERIC_LABEL);
			} else {
				int size = label.getDictionary().size();
				result.add(size == 1 ? TableCapability.ONE_CLASS_LABEL
						: size == 2 ? TableCapability.TWO_CLASS_LABEL : TableCapability.NOMINAL_LABEL);
			}
			if (BeltTools.containsMissingValues(label)) {
				result.add(TableCapability.MISSINGS_IN_LABEL);
			}
		}
		if (!table.select().withMetaData(ColumnRole.WEIGHT).labels().isEmpty()) {
			result.add(TableCapability.WEIGHTED_ROWS);
		}
		return result;
	}
}
