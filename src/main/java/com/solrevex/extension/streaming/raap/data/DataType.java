package com.solrevex.extension.streaming.raap.data;

/**
 * The value types of a model applier's schema, one per SolreVex value type that it passes on.
 */
public enum DataType {
	NOMINAL, NUMERICAL, INTEGER, REAL, STRING, BINOMINAL, POLYNOMINAL
}
