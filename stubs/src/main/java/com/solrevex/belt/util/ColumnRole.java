// Stand-in for the SolreVex Studio core: the role of a column (label, id, prediction, ...); one per column.
package com.solrevex.belt.util;

public enum ColumnRole implements ColumnMetaData {
	LABEL, ID, PREDICTION, SCORE, WEIGHT, OUTLIER, CLUSTER, SOURCE, BATCH, INTERPRETATION, ENCODING, METADATA;

	@Override
	public String type() {
		return "com.solrevex.belt.meta.column.role";
	}

	@Override
	public Uniqueness uniqueness() {
		return Uniqueness.COLUMN;
	}
}
