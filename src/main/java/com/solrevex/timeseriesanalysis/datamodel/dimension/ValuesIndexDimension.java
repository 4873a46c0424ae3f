package com.solrevex.timeseriesanalysis.datamodel.dimension;

import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.IndexDimension;

/**
 * An index taken from an attribute: numbers, or time stamps held as epoch milliseconds.
 */
public class ValuesIndexDimension implements IndexDimension<Double> {

	private final String name;
	private final double[] values;
	private final int valueType;

	/**
	 * @param name
	 *            name of the index (the attribute it came from)
	 * @param values
	 *            the index values
	 * @param valueType
	 *            the value type of the attribute (see Ontology)
	 */
	public ValuesIndexDimension(String name, double[] values, int valueType) {
		this.name = name;
		this.values = values.clone();
		this.valueType = valueType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getLength() {
		return values.length;
	}

	@Override
	public Double getIndexValue(int position) {
		return values[position];
	}

	@Override
	public double getIndexValueAsDouble(int position) {
		return values[position];
	}

	@Override
	public boolean isDefaultIndex() {
		return false;
	}

	@Override
	public int getValueType() {
		return valueType;
	}
}
