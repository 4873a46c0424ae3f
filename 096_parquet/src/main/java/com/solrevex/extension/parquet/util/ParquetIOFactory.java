package com.solrevex.extension.parquet.util;

/**
 * Interface for creating classes to handle IO of Parquet files into SolreVex objects.
 * This may be used to extend the extension and provide new/other classes to read the Parquet files.
 */
public interface ParquetIOFactory {

    /**
     * Factory method to create a reader for Parquet files to be used to read from Parquet into {@link ParquetRecord}
     * records.
     *
     * @return New Reader
     */
    ParquetReader createReader();

    /**
     * Factory method to create a convert class to convert {@link ParquetRecord} records into SolreVex Example Sets.
     *
     * @return New DataAdapter
     */
    ParquetDataAdapter createDataAdapter();

}
