// Stand-in for the SolreVex Studio core: turns the texts of an attribute into dates by a date format; a text that does not parse becomes missing.
package com.solrevex.operator.preprocessing.filter;

import java.text.SimpleDateFormat;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.tools.Ontology;

public class Nominal2Date extends AbstractDateDataProcessing {

	public static final String[] VALUE_TYPES = { "date_time", "date", "time" };

	public Nominal2Date(OperatorDescription description) {
		super(description);
	}

	@Override
	protected int getTargetType() {
		return Ontology.DATE_TIME;
	}

	@Override
	protected Object convert(double value, String text, SimpleDateFormat format) {
		try { return format.parse(text); } catch (java.text.ParseException e) { return null; }
	}
}
