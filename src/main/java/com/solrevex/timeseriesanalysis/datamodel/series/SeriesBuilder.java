package com.solrevex.timeseriesanalysis.datamodel.series;

import com.solrevex.timeseriesanalysis.datamodel.dimension.DefaultIndexDimension;
import com.solrevex.timeseriesanalysis.datamodel.dimension.RealValues;
import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.IndexDimension;
import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.SeriesValues;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.ISeries;
import com.solrevex.timeseriesanalysis.exception.ArgumentIsNullException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a series: set the index, add the named values of each series, then {@link #build()}.
 * Without an index, the position index of the values' length is used.
 *
 * @param <S>
 *            the series type built
 */
public class SeriesBuilder<S extends ISeries<?, ?>> {

	/** The kind of values the series hold. */
	public enum ValuesType {
		REAL,
		/** real values and others (series of other values are read as real ones where they are numbers) */
		MIXED
	}

	private final ValuesType valuesType;
	private IndexDimension<?> indexDimension;
	private final List<SeriesValues<Double>> realValues = new ArrayList<>();

	public SeriesBuilder(ValuesType valuesType) {
		if (valuesType == null) {
			throw new ArgumentIsNullException("valuesType");
		}
		this.valuesType = valuesType;
	}

	public ValuesType getValuesType() {
		return valuesType;
	}

	public SeriesBuilder<S> indexDimension(IndexDimension<?> indexDimension) {
		if (indexDimension == null) {
			throw new ArgumentIsNullException("indexDimension");
		}
		this.indexDimension = indexDimension;
		return this;
	}

	public SeriesBuilder<S> addRealValues(List<Double> values, String name) {
		if (values == null) {
			throw new ArgumentIsNullException("values");
		}
		if (name == null) {
			throw new ArgumentIsNullException("name");
		}
		realValues.add(new RealValues(values, name));
		return this;
	}

	/**
	 * @throws IllegalArgumentException
	 *             if a series' length differs from the index length or two series share a name
	 */
	@SuppressWarnings("unchecked")
	public S build() {
		IndexDimension<?> index = indexDimension;
		if (index == null) {
			index = new DefaultIndexDimension(realValues.isEmpty() ? 0 : realValues.get(0).getValues().size());
		}
		Set<String> names = new HashSet<>();
		for (SeriesValues<Double> values : realValues) {
			if (values.getValues().size() != index.getLength()) {
				throw new IllegalArgumentException("Series '" + values.getName() + "' has " + values.getValues().size()
						+ " values, but the index has " + index.getLength() + ".");
			}
			if (!names.add(values.getName())) {
				throw new IllegalArgumentException("Series name '" + values.getName() + "' is used twice.");
			}
		}
		if (index instanceof DefaultIndexDimension) {
			return (S) new DefaultIndexRealValuesSeries((DefaultIndexDimension) index, realValues);
		}
		return (S) new RealValuesSeries<>(index, realValues);
	}
}
