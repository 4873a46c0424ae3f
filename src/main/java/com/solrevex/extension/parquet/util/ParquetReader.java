/*
 * Parquet file reader: call init with the URI first, then readNext while hasNext is true, then
 * close.
 */
package com.solrevex.extension.parquet.util;

import java.io.IOException;
import java.net.URI;

import org.apache.parquet.schema.Type;

public interface ParquetReader extends AutoCloseable {

	void init(URI uri) throws IOException;

	boolean hasNext();

	ParquetRecord readNext() throws IOException;

	Type[] getFieldTypes();

	long getMaxRows();

}
