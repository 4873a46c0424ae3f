package com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces;

/**
 * The index (e.g. positions, numbers or time stamps) shared by the series of an
 * {@link com.solrevex.timeseriesanalysis.datamodel.series.interfaces.ISeries}.
 *
 * @param <I>
 *            type of the index values
 */
public interface IndexDimension<I> {

	String getName();

	int getLength();

	I getIndexValue(int position);

	/** The index value as a number (a time stamp as its epoch milliseconds). */
	double getIndexValueAsDouble(int position);

	/**
	 * True for the plain position index 0..length-1, which is not taken from the data and so is not
	 * written back as an attribute.
	 */
	boolean isDefaultIndex();

	/** The attribute value type (see Ontology) an index attribute made from this index gets. */
	int getValueType();
}
