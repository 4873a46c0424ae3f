// Stand-in for the SolreVex Studio core: turns the dates of an attribute into milliseconds since 1970.
package com.solrevex.operator.preprocessing.filter;

import java.text.SimpleDateFormat;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.tools.Ontology;

public class Date2Numerical extends AbstractDateDataProcessing {

	public Date2Numerical(OperatorDescription description) {
		super(description);
	}

	@Override
	protected int getTargetType() {
		return Ontology.REAL;
	}

	@Override
	protected Object convert(double value, String text, SimpleDateFormat format) {
		return value;
	}
}
