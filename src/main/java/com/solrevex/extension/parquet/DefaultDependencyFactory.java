/*
 * Default DependencyFactory: each call builds a new HadoopParquetReader or
 * DefaultParquetDataAdapter, so each caller owns the object it gets.
 */
package com.solrevex.extension.parquet;

import com.solrevex.extension.parquet.util.ParquetDataAdapter;
import com.solrevex.extension.parquet.util.ParquetReader;
import com.solrevex.extension.parquet.util.impl.DefaultParquetDataAdapter;
import com.solrevex.extension.parquet.util.impl.HadoopParquetReader;

public class DefaultDependencyFactory implements DependencyFactory {
	@Override
	public ParquetReader createReader() {
		// A fresh reader per call, since callers close it after use.
		return new HadoopParquetReader();
	}

	@Override
	public ParquetDataAdapter createDataAdapter() {
		return new DefaultParquetDataAdapter();
	}
}
