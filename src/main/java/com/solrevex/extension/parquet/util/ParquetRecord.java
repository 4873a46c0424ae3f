/*
 * Wraps one Parquet row, held as a SimpleGroup, passed from reader to data adapter.
 */
package com.solrevex.extension.parquet.util;

import org.apache.parquet.example.data.simple.SimpleGroup;

public class ParquetRecord {

	private SimpleGroup data;

	public ParquetRecord(SimpleGroup data) {
		this.data = data;
	}

	public SimpleGroup getData() {
		return data;
	}
}
