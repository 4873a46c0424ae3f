// Stand-in for the SolreVex Studio core: turns the dates of an attribute into texts by a date format.
package com.solrevex.operator.preprocessing.filter;

import java.text.SimpleDateFormat;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.tools.Ontology;

public class Date2Nominal extends AbstractDateDataProcessing {

	public Date2Nominal(OperatorDescription description) {
		super(description);
	}

	@Override
	protected int getTargetType() {
		return Ontology.POLYNOMINAL;
	}

	@Override
	protected Object convert(double value, String text, SimpleDateFormat format) {
		return format.format(new java.util.Date((long) value));
	}
}
