package com.solrevex.extension.insightshub.operator.parameter;

/**
 * The order of the time series read.
 */
public enum SortOrder {
	ASC, DESC
}
