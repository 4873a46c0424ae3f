/*
 * Supplies the default pair, a HadoopParquetReader for reading and a DoubleParquetDataAdapter that
 * turns records into all-double example sets; each call returns a new instance.
 */
package com.solrevex.extension.parquet.util.impl;

import com.solrevex.extension.parquet.util.ParquetDataAdapter;
import com.solrevex.extension.parquet.util.ParquetIOFactory;
import com.solrevex.extension.parquet.util.ParquetReader;

/**
 * Default factory to create Parquet IO classes.
 */
public class DefaultParquetIOFactory implements ParquetIOFactory {

    @Override
    public ParquetReader createReader() {
        return new HadoopParquetReader();
    }

    @Override
    public ParquetDataAdapter createDataAdapter() {
        return new DoubleParquetDataAdapter();
    }

}
