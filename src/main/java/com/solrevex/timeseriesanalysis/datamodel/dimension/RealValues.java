/*
 * Holds one named series of doubles as its own read-only copy, so later changes to the list passed
 * in do not reach it.
 */
package com.solrevex.timeseriesanalysis.datamodel.dimension;

import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.SeriesValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Named real values of one series; a null value is held as NaN (missing).
 */
public class RealValues implements SeriesValues<Double> {

	private final String name;
	private final List<Double> values;

	public RealValues(List<Double> values, String name) {
		List<Double> copy = new ArrayList<>(values.size());
		for (Double value : values) {
			// A null entry is stored as NaN, so [1.0, null] becomes [1.0, NaN] and readers get no
			// nulls.
			copy.add(value == null ? Double.NaN : value);
		}
		this.values = Collections.unmodifiableList(copy);
		this.name = name;
	}

	@Override
	public List<Double> getValues() {
		return values;
	}

	@Override
	public String getName() {
		return name;
	}
}
