/*
 * Renders a parameter set as text for the shared writer base, which saves it to the parameter_file
 * parameter's file and passes the set on.
 */
package com.solrevex.extension.legacy.operator.io;

import java.util.Iterator;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.meta.ParameterSet;
import com.solrevex.operator.meta.ParameterValue;

/** Writes a parameter set, one "operator.parameter = value" line per value. */
public class ParameterSetWriter extends TextFileWriter<ParameterSet> {

	public ParameterSetWriter(OperatorDescription description) {
		super(description, ParameterSet.class, "parameter_file", "par");
	}

	@Override
	String toText(ParameterSet parameters) {
		StringBuilder text = new StringBuilder();
		for (Iterator<ParameterValue> i = parameters.getParameterValues(); i.hasNext();) {
			ParameterValue value = i.next();
			// Operator Learner, key C and value 1.0 give the line Learner.C = 1.0, and a set
			// without values gives an empty file.
			text.append(value.getOperator()).append('.').append(value.getParameterKey()).append(" = ")
					.append(value.getParameterValue()).append('\n');
		}
		return text.toString();
	}
}
