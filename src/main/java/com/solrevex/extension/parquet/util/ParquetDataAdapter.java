package com.solrevex.extension.parquet.util;

import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Table;
import com.solrevex.operator.ports.metadata.table.TableMetaData;

import java.util.List;

import org.apache.parquet.schema.Type;

/**
 * Creates a {@link Table} which contains the data, which is read from the parquet file.
 *
 */
public interface ParquetDataAdapter {

	/**
	 * Columns follow fieldTypes order; each record's field index must match its position in
	 * fieldTypes.
	 */
	Table buildTable(Context ctx, List<ParquetRecord> rows, Type[] fieldTypes);

	TableMetaData buildTableMetaData(Type[] fieldTypes, long maxRows);
}
