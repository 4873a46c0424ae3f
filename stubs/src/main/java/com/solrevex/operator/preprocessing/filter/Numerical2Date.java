// Stand-in for the SolreVex Studio core: turns the numbers of an attribute, milliseconds since 1970, into dates.
package com.solrevex.operator.preprocessing.filter;

import java.text.SimpleDateFormat;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.tools.Ontology;

public class Numerical2Date extends AbstractDateDataProcessing {

	public Numerical2Date(OperatorDescription description) {
		super(description);
	}

	@Override
	protected int getTargetType() {
		return Ontology.DATE_TIME;
	}

	@Override
	protected Object convert(double value, String text, SimpleDateFormat format) {
		return new java.util.Date((long) value);
	}
}
