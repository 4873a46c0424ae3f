/*
 * Builds a gnuplot script for an example set and hands it to the shared text writer base, which
 * saves it under output_file. The title and x label come first. Then one plot command declares an
 * inline data block per numerical attribute, and the blocks follow in the same order, so the nth
 * title in the plot line belongs to the nth block.
 */
package com.solrevex.extension.legacy.operator.io;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

/**
 * Writes a gnuplot script that plots each numerical attribute of an example set against the example index, the data
 * inline.
 */
public class GNUPlotOperator extends TextFileWriter<ExampleSet> {

	public static final String PARAMETER_TITLE = "title";

	public GNUPlotOperator(OperatorDescription description) {
		super(description, ExampleSet.class, "output_file", "gnu");
	}

	@Override
	String toText(ExampleSet exampleSet) throws UndefinedParameterError {
		List<Attribute> numerical = new ArrayList<>();
		for (Iterator<Attribute> i = exampleSet.getAttributes().allAttributes(); i.hasNext();) {
			Attribute attribute = i.next();
			if (attribute.isNumerical()) {
				numerical.add(attribute);
			}
		}
		// An unset title parameter falls back to the operator's name.
		StringBuilder script = new StringBuilder("set title '").append(isParameterSet(PARAMETER_TITLE) ? getParameterAsString(PARAMETER_TITLE) : getName()).append("'\n");
		script.append("set xlabel 'example'\n");
		// Without numerical attributes the script holds only the title and label lines and no plot
		// command.
		if (numerical.isEmpty()) {
			return script.toString();
		}
		script.append("plot ");
		for (int i = 0; i < numerical.size(); i++) {
			script.append(i == 0 ? "" : ", ").append("'-' with linespoints title '").append(numerical.get(i).getName()).append("'");
		}
		script.append('\n');
		for (Attribute attribute : numerical) {
			int index = 1;
			// Each block numbers the examples from 1 in iteration order, writes missing values as
			// NaN and ends with e, which gnuplot reads as the end of an inline block.
			for (Example example : exampleSet) {
				double value = example.getValue(attribute);
				script.append(index++).append(' ').append(Double.isNaN(value) ? "NaN" : Example.format(attribute, value)).append('\n');
			}
			script.append("e\n");
		}
		return script.toString();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_TITLE, "The title of the plot (by default the operator's name).", true));
		return types;
	}
}
