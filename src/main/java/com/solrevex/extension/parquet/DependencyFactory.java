/*
 * Factory for the Parquet reader and data adapter, so implementations can be swapped.
 */
package com.solrevex.extension.parquet;

import com.solrevex.extension.parquet.util.ParquetDataAdapter;
import com.solrevex.extension.parquet.util.ParquetReader;

public interface DependencyFactory {

	ParquetReader createReader();

	ParquetDataAdapter createDataAdapter();
}
