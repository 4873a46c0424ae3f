// Stand-in for the SolreVex Studio core: factory of column and row readers.
package com.solrevex.belt.reader;

import java.util.Arrays;
import java.util.List;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;

public final class Readers {

	private Readers() {
	}

	public static NumericReader numericReader(Column column) {
		return new NumericReader(column);
	}

	public static <T> ObjectReader<T> objectReader(Column column, Class<T> type) {
		return new ObjectReader<>(column, type);
	}

	public static CategoricalReader categoricalReader(Column column) {
		return new CategoricalReader(column);
	}

	public static MixedRowReader mixedRowReader(Table table) {
		return new MixedRowReader(table.columnList());
	}

	public static MixedRowReader mixedRowReader(List<Column> columns) {
		return new MixedRowReader(columns);
	}

	public static MixedRowReader mixedRowReader(Column... columns) {
		return new MixedRowReader(Arrays.asList(columns));
	}

	public static MixedRowReader unbufferedMixedRowReader(Table table) {
		return new MixedRowReader(table.columnList());
	}

	public static NumericRowReader numericRowReader(Table table) {
		return new NumericRowReader(table.columnList());
	}

	public static NumericRowReader numericRowReader(List<Column> columns) {
		return new NumericRowReader(columns);
	}

	public static NumericRowReader numericRowReader(Column... columns) {
		return new NumericRowReader(Arrays.asList(columns));
	}
}
