// Stand-in for the SolreVex Studio core: a weight per attribute name.
package com.solrevex.example;

import com.solrevex.operator.ResultObjectAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AttributeWeights extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	public static final int DECREASING = -1;
	public static final int INCREASING = 1;
	public static final int ORIGINAL_WEIGHTS = 0;
	public static final int ABSOLUTE_WEIGHTS = 1;

	private final LinkedHashMap<String, Double> weights = new LinkedHashMap<>();

	public AttributeWeights() {}

	/** Weights for the attributes of this example set, to be set by setWeight. */
	public AttributeWeights(ExampleSet exampleSet) {}

	public void setWeight(String name, double weight) {
		weights.put(name, weight);
	}

	/** The weight, or NaN if the attribute has none. */
	public double getWeight(String name) {
		Double weight = weights.get(name);
		return weight == null ? Double.NaN : weight;
	}

	public Set<String> getAttributeNames() {
		return Collections.unmodifiableSet(weights.keySet());
	}

	public int size() {
		return weights.size();
	}

	public int getSize() {
		return size();
	}

	/** Sorts the names by their weights: direction INCREASING or DECREASING, type ORIGINAL_WEIGHTS or ABSOLUTE_WEIGHTS. */
	public void sortByWeight(String[] names, int direction, int comparatorType) {
		Comparator<String> byWeight = Comparator.comparingDouble(name -> {
			double weight = getWeight(name);
			return comparatorType == ABSOLUTE_WEIGHTS ? Math.abs(weight) : weight;
		});
		Arrays.sort(names, direction == DECREASING ? byWeight.reversed() : byWeight);
	}

	@Override
	public String getName() {
		return "AttributeWeights";
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("AttributeWeights:");
		for (Map.Entry<String, Double> entry : weights.entrySet()) {
			text.append('\n').append(entry.getKey()).append(": ").append(entry.getValue());
		}
		return text.toString();
	}
}
