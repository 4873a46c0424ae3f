// Stand-in for the SolreVex Studio core: an aggregation function of an attribute (sum, average, median, minimum, maximum, standard_deviation, variance, count, mode, least), its target attribute "function(attribute)" and its value over a group.
package com.solrevex.operator.preprocessing.transformation.aggregation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Ontology;

public class AggregationFunction {

	public static final String[] FUNCTIONS = { "sum", "average", "median", "minimum", "maximum", "standard_deviation",
			"variance", "count", "mode", "least" };

	private final String name;
	private final Attribute sourceAttribute;
	private final Attribute targetAttribute;
	private final boolean ignoreMissings;
	private final boolean countOnlyDistinct;

	private AggregationFunction(String name, Attribute sourceAttribute, boolean ignoreMissings, boolean countOnlyDistinct) {
		this.name = name;
		this.sourceAttribute = sourceAttribute;
		this.ignoreMissings = ignoreMissings;
		this.countOnlyDistinct = countOnlyDistinct;
		int type = "count".equals(name) ? Ontology.INTEGER
				: "mode".equals(name) || "least".equals(name)
						|| (("minimum".equals(name) || "maximum".equals(name)) && !sourceAttribute.isNumerical())
								? sourceAttribute.getValueType() : Ontology.REAL;
		this.targetAttribute = AttributeFactory.createAttribute(name + "(" + sourceAttribute.getName() + ")", type);
	}

	public static AggregationFunction createAggregationFunction(String name, Attribute attribute, boolean ignoreMissings,
			boolean countOnlyDistinct) throws OperatorException {
		for (String function : FUNCTIONS) {
			if (function.equals(name)) {
				return new AggregationFunction(name, attribute, ignoreMissings, countOnlyDistinct);
			}
		}
		throw new UserError(null, "aggregation_function_unknown", name);
	}

	public String getName() {
		return name;
	}

	public Attribute getSourceAttribute() {
		return sourceAttribute;
	}

	public Attribute getTargetAttribute() {
		return targetAttribute;
	}

	/**
	 * The function's value over the group's values (missing ones left out where they are ignored, else a missing one
	 * makes the result missing); texts of nominal values are given for mode and least, whose result is a text.
	 */
	public Object aggregate(List<Double> values, List<String> texts) {
		List<Double> numbers = new ArrayList<>();
		List<String> words = new ArrayList<>();
		for (int i = 0; i < values.size(); i++) {
			if (Double.isNaN(values.get(i))) {
				if (!ignoreMissings && !"count".equals(name)) {
					return null;
				}
				continue;
			}
			numbers.add(values.get(i));
			words.add(texts.get(i));
		}
		switch (name) {
			case "count":
				return (double) (countOnlyDistinct ? new java.util.HashSet<>(words).size() : numbers.size());
			case "mode":
			case "least":
				Map<String, Integer> counts = new HashMap<>();
				words.forEach(word -> counts.merge(word, 1, Integer::sum));
				String best = null;
				for (String word : words) {
					if (best == null || ("mode".equals(name) ? counts.get(word) > counts.get(best)
							: counts.get(word) < counts.get(best))) {
						best = word;
					}
				}
				return best;
			default:
		}
		if (numbers.isEmpty()) {
			return null;
		}
		double sum = 0;
		for (double number : numbers) {
			sum += number;
		}
		double mean = sum / numbers.size();
		switch (name) {
			case "sum":
				return sum;
			case "average":
				return mean;
			case "minimum":
				return Collections.min(numbers);
			case "maximum":
				return Collections.max(numbers);
			case "median":
				List<Double> sorted = new ArrayList<>(numbers);
				Collections.sort(sorted);
				int middle = sorted.size() / 2;
				return sorted.size() % 2 == 1 ? sorted.get(middle) : (sorted.get(middle - 1) + sorted.get(middle)) / 2;
			default:
				double squares = 0;
				for (double number : numbers) {
					squares += (number - mean) * (number - mean);
				}
				double variance = numbers.size() > 1 ? squares / (numbers.size() - 1) : 0;
				return "variance".equals(name) ? variance : Math.sqrt(variance);
		}
	}
}
