// Stand-in for the SolreVex Studio core: normalizes the selected numerical attributes (z-transformation, range to [min, max], or by median and interquartile range).
package com.solrevex.operator.preprocessing.normalization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.filter.AbstractFilteredDataProcessing;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.tools.Ontology;

public class Normalization extends AbstractFilteredDataProcessing {

	public static final String[] NORMALIZATION_METHODS = { "Z-transformation", "range transformation",
			"interquartile range" };

	public Normalization(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		String method = getParameterAsString("method");
		double min = getParameterAsDouble("min");
		double max = getParameterAsDouble("max");
		Map<String, double[]> shiftAndScale = new HashMap<>();
		for (Attribute attribute : getSelectedAttributes(exampleSet)) {
			if (!attribute.isNumerical()) {
				continue;
			}
			List<Double> values = new ArrayList<>();
			for (Example example : exampleSet) {
				double value = example.getValue(attribute);
				if (!Double.isNaN(value)) {
					values.add(value);
				}
			}
			Collections.sort(values);
			double shift = 0;
			double scale = 1;
			if (!values.isEmpty()) {
				if (NORMALIZATION_METHODS[1].equals(method) || "1".equals(method)) {
					double low = values.get(0);
					double range = values.get(values.size() - 1) - low;
					shift = low - (range == 0 ? 0 : min * range / (max - min));
					scale = range == 0 ? 1 : range / (max - min);
				} else if (NORMALIZATION_METHODS[2].equals(method) || "2".equals(method)) {
					shift = quantile(values, 0.5);
					double iqr = quantile(values, 0.75) - quantile(values, 0.25);
					scale = iqr == 0 ? 1 : iqr;
				} else {
					double mean = values.stream().mapToDouble(Double::doubleValue).average().orElse(0);
					double variance = values.stream().mapToDouble(v -> (v - mean) * (v - mean)).sum()
							/ Math.max(1, values.size() - 1);
					shift = mean;
					scale = variance == 0 ? 1 : Math.sqrt(variance);
				}
			}
			shiftAndScale.put(attribute.getName(), new double[] { shift, scale });
		}
		return retype(exampleSet, attribute -> shiftAndScale.containsKey(attribute.getName()), attribute -> Ontology.REAL,
				(old, value, text) -> {
					double[] parameters = shiftAndScale.get(old.getName());
					return (value - parameters[0]) / parameters[1];
				});
	}

	private static double quantile(List<Double> sorted, double q) {
		double position = q * (sorted.size() - 1);
		int lower = (int) Math.floor(position);
		int upper = (int) Math.ceil(position);
		return sorted.get(lower) + (position - lower) * (sorted.get(upper) - sorted.get(lower));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeCategory("method", "The normalization method.", NORMALIZATION_METHODS, 0));
		types.add(new ParameterTypeDouble("min", "The lower end of the range.", -Double.MAX_VALUE, Double.MAX_VALUE, 0.0));
		types.add(new ParameterTypeDouble("max", "The upper end of the range.", -Double.MAX_VALUE, Double.MAX_VALUE, 1.0));
		return types;
	}
}
