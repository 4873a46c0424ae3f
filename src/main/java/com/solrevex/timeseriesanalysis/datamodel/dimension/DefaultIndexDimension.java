/*
 * Describes the plain positions 0..length-1 of a series as an index: the value at each position is
 * the position itself, typed as integer and flagged as a default index.
 */
package com.solrevex.timeseriesanalysis.datamodel.dimension;

import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.IndexDimension;
import com.solrevex.tools.Ontology;

/**
 * The position index 0..length-1 of a series without an index attribute.
 */
public class DefaultIndexDimension implements IndexDimension<Integer> {

	private final int length;

	public DefaultIndexDimension(int length) {
		if (length < 0) {
			throw new IllegalArgumentException("Length has to be at least 0. Given value was: " + length);
		}
		this.length = length;
	}

	@Override
	public String getName() {
		return "index";
	}

	@Override
	public int getLength() {
		return length;
	}

	@Override
	public Integer getIndexValue(int position) {
		// For length 3, positions 0 to 2 come back unchanged, while 3 or -1 throws; a length of 0
		// makes every lookup throw.
		if (position < 0 || position >= length) {
			throw new IndexOutOfBoundsException("Position " + position + " outside 0.." + (length - 1));
		}
		return position;
	}

	@Override
	public double getIndexValueAsDouble(int position) {
		// Goes through getIndexValue, so the same bounds check applies before the int is widened.
		return getIndexValue(position);
	}

	@Override
	public boolean isDefaultIndex() {
		return true;
	}

	@Override
	public int getValueType() {
		return Ontology.INTEGER;
	}
}
