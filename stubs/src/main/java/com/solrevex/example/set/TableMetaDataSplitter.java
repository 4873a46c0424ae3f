// Stand-in for the SolreVex Studio core: the meta data of the partitions a table splitter makes.
package com.solrevex.example.set;

import com.solrevex.operator.ports.metadata.table.TableMetaData;

public class TableMetaDataSplitter {

	private final TableMetaData metaData;
	private final double[] ratios;

	public TableMetaDataSplitter(TableMetaData metaData, double[] ratios) {
		this.metaData = metaData;
		this.ratios = ratios;
	}

	public int getNumberOfSubsets() {
		return ratios.length;
	}

	/** The input's columns; the height is the partition's where the input's is known (linear sizes). */
	public TableMetaData selectSingleSubset(int index) {
		if (!metaData.height().isKnown()) {
			return metaData.clone();
		}
		return metaData.withHeight(TableSplitter.sizes(metaData.height().getNumber(), ratios)[index]);
	}
}
