// Stand-in for the SolreVex Studio core: appends tables of the same columns (labels and types) one below the other.
package com.solrevex.belt.table;

import java.util.List;
import java.util.function.DoubleConsumer;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.column.DateTimeColumn;
import com.solrevex.belt.column.ObjectColumn;
import com.solrevex.belt.execution.Context;

public final class Appender {

	private Appender() {}

	/**
	 * The rows of all tables in order, under the first table's labels and column metadata; every table must have
	 * those labels with the same column types. The progress (may be null) is told the share of columns done.
	 */
	public static Table append(List<Table> tables, DoubleConsumer progress, Context context) {
		Table first = tables.get(0);
		int height = tables.stream().mapToInt(Table::height).sum();
		TableBuilder builder = Builders.newTableBuilder(height);
		for (String label : first.labels()) {
			ColumnType<?> type = first.column(label).type();
			for (Table table : tables) {
				if (!table.contains(label) || table.column(label).type().id() != type.id()) {
					throw new IllegalArgumentException("Tables to append differ in column " + label);
				}
			}
			builder.add(label, append(tables, label, type, height));
			builder.addMetaData(label, first.getMetaData(label));
			if (progress != null) {
				progress.accept((first.index(label) + 1.0) / first.width());
			}
		}
		return builder.build(context);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Column append(List<Table> tables, String label, ColumnType<?> type, int height) {
		NumericBuffer numbers = type.id() == Column.TypeId.INTEGER_53_BIT ? Buffers.integer53BitBuffer(height)
				: type.id() == Column.TypeId.REAL ? Buffers.realBuffer(height) : null;
		NominalBuffer nominals = type.id() == Column.TypeId.NOMINAL ? Buffers.nominalBuffer(height) : null;
		Object[] objects = new Object[height];
		int row = 0;
		for (Table table : tables) {
			Column column = table.column(label);
			for (int i = 0; i < column.size(); i++, row++) {
				if (numbers != null) {
					numbers.set(row, column.getNumeric(i));
				} else if (nominals != null) {
					nominals.set(row, (String) column.getObject(i));
				} else {
					objects[row] = column.getObject(i);
				}
			}
		}
		if (numbers != null) {
			return numbers.toColumn();
		}
		if (nominals != null) {
			return nominals.toColumn();
		}
		return type.id() == Column.TypeId.DATE_TIME ? new DateTimeColumn(objects) : new ObjectColumn(type, objects);
	}
}
