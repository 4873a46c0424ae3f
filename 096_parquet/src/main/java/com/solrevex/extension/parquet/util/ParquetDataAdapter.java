package com.solrevex.extension.parquet.util;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.DataRowFactory;

import java.util.List;

import org.apache.parquet.schema.Type;

/**
 * Interface to convert parquet records into SolreVex objects.
 */
public interface ParquetDataAdapter {

    /**
     * Build the SolreVex Example Set.
     *
     * @return Example Set
     */
    ExampleSet buildExampleSet(List<ParquetRecord> records, Type[] fieldTypes, DataRowFactory rowFactory);

    /**
     * Build the Attributes array for the Example Set to be read from the Parquet file.
     *
     * @return Array of Attributes
     */
    Attribute[] buildAttributes(Type[] fieldTypes);

}
