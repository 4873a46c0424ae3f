// Stand-in for the SolreVex Studio core: adds an id column (1 + offset, 2 + offset, ... or "id_1", ...) to a table.
package com.solrevex.operator.tools;

import java.util.function.Consumer;

import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.tools.belt.BeltTools;

public final class IDTools {

	private IDTools() {
	}

	/** Adds (or replaces) the id column; with asIdRole it gets the id role. */
	public static Table addIDColumn(String name, Table table, int offset, boolean nominal, boolean asIdRole, Operator operator) {
		TableBuilder builder = Builders.newTableBuilder(table);
		if (builder.contains(name)) {
			builder.remove(name);
		}
		if (nominal) {
			builder.addNominal(name, i -> "id_" + ((long) i + 1 + offset));
		} else {
			builder.addInt53Bit(name, i -> (double) i + 1 + offset);
		}
		if (asIdRole) {
			builder.addMetaData(name, ColumnRole.ID);
		}
		return builder.build(BeltTools.getContext(operator));
	}

	/** The meta data after addIDColumn; replacing a column of that name is reported to the consumer. */
	public static TableMetaData addIDColumnInfo(String name, TableMetaData metaData, int offset, boolean nominal,
			boolean asIdRole, Consumer<String> problems) {
		TableMetaDataBuilder builder = new TableMetaDataBuilder(metaData);
		if (builder.contains(name)) {
			problems.accept("The column '" + name + "' is replaced by the generated ids.");
			builder.remove(name);
		}
		builder.add(name, new ColumnInfoBuilder(nominal ? ColumnType.NOMINAL : ColumnType.INTEGER_53_BIT).setMissings(0).build());
		if (asIdRole) {
			builder.addColumnMetaData(name, ColumnRole.ID);
		}
		return builder.build();
	}
}
