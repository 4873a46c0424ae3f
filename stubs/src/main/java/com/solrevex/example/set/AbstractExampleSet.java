// Stand-in for the SolreVex Studio core: base of example sets; computes statistics, clones, prints.
package com.solrevex.example.set;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Statistics;
import com.solrevex.operator.ResultObjectAdapter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractExampleSet extends ResultObjectAdapter implements ExampleSet {

	private static final long serialVersionUID = 1L;

	private HashMap<String, AttributeStatistics> statistics = new HashMap<>();

	private HashMap<String, Object> userData = new HashMap<>();

	@Override
	public Object getUserData(String key) {
		return userData.get(key);
	}

	@Override
	public Object setUserData(String key, Object value) {
		return userData.put(key, value);
	}

	/** Takes over the user data of another example set (for sets made from it). */
	public void copyUserDataFrom(ExampleSet other) {
		if (other instanceof AbstractExampleSet source) {
			userData.putAll(source.userData);
		}
	}

	@Override
	public Example getExample(int index) {
		return new Example(getExampleTable().getDataRow(index), this);
	}

	@Override
	public Iterator<Example> iterator() {
		return new Iterator<Example>() {

			private int next = 0;

			@Override
			public boolean hasNext() {
				return next < size();
			}

			@Override
			public Example next() {
				return getExample(next++);
			}
		};
	}

	@Override
	public double getStatistics(Attribute attribute, String statisticsName) {
		return getStatistics(attribute, statisticsName, null);
	}

	@Override
	public double getStatistics(Attribute attribute, String statisticsName, String parameter) {
		AttributeStatistics stats = statistics.get(attribute.getName());
		if (stats == null) {
			recalculateAttributeStatistics(attribute);
			stats = statistics.get(attribute.getName());
		}
		return stats.get(attribute, statisticsName, parameter);
	}

	@Override
	public void recalculateAllAttributeStatistics() {
		statistics.clear();
		Iterator<Attribute> attributes = getAttributes().allAttributes();
		while (attributes.hasNext()) {
			recalculateAttributeStatistics(attributes.next());
		}
	}

	@Override
	public void recalculateAttributeStatistics(Attribute attribute) {
		AttributeStatistics stats = new AttributeStatistics();
		for (Example example : this) {
			stats.count(example.getValue(attribute), attribute.isNominal());
		}
		statistics.put(attribute.getName(), stats);
	}

	@Override
	public AbstractExampleSet clone() {
		try {
			AbstractExampleSet copy = (AbstractExampleSet) super.clone();
			copy.statistics = new HashMap<>();
			copy.userData = new HashMap<>(userData);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public ExampleSet copy() {
		return (ExampleSet) super.copy();
	}

	@Override
	public String getName() {
		return "ExampleSet";
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("ExampleSet: " + size() + " examples, " + getAttributes().size()
				+ " regular attributes, special attributes = {");
		Iterator<com.solrevex.example.AttributeRole> special = getAttributes().specialAttributes();
		while (special.hasNext()) {
			com.solrevex.example.AttributeRole role = special.next();
			text.append(' ').append(role.getSpecialName()).append(" = ").append(role.getAttribute().getName());
		}
		return text.append(" }").toString();
	}

	/** The header (special attributes as &lt;role&gt;name) and every row, comma separated. */
	@Override
	public String toResultString() {
		StringBuilder text = new StringBuilder();
		Iterator<com.solrevex.example.AttributeRole> roles = getAttributes().allAttributeRoles();
		StringBuilder header = new StringBuilder();
		java.util.List<Attribute> order = new java.util.ArrayList<>();
		while (roles.hasNext()) {
			com.solrevex.example.AttributeRole role = roles.next();
			header.append(header.length() == 0 ? "" : ",").append(role);
			order.add(role.getAttribute());
		}
		text.append(header).append('\n');
		for (Example example : this) {
			for (int i = 0; i < order.size(); i++) {
				text.append(i == 0 ? "" : ",").append(example.getValueAsString(order.get(i)));
			}
			text.append('\n');
		}
		return text.toString();
	}

	/** The statistics of one attribute's values; missing values (NaN) are counted as unknown. */
	private static final class AttributeStatistics implements Serializable {

		private static final long serialVersionUID = 1L;

		private int known;
		private int unknown;
		private double minimum = Double.POSITIVE_INFINITY;
		private double maximum = Double.NEGATIVE_INFINITY;
		private double sum;
		private double mean;
		private double squares;
		private final Map<Integer, Integer> nominalCounts = new HashMap<>();

		void count(double value, boolean nominal) {
			if (Double.isNaN(value) || nominal && value < 0) {
				unknown++;
				return;
			}
			known++;
			minimum = Math.min(minimum, value);
			maximum = Math.max(maximum, value);
			sum += value;
			double delta = value - mean;
			mean += delta / known;
			squares += delta * (value - mean);
			if (nominal) {
				nominalCounts.merge((int) value, 1, Integer::sum);
			}
		}

		double get(Attribute attribute, String name, String parameter) {
			boolean nominal = attribute.isNominal();
			switch (name) {
				case Statistics.UNKNOWN:
					return unknown;
				case Statistics.COUNT:
					if (parameter != null && nominal) {
						int index = attribute.getMapping().getIndex(parameter);
						return index < 0 ? 0 : nominalCounts.getOrDefault(index, 0);
					}
					return known;
				case Statistics.MINIMUM:
					return nominal || known == 0 ? Double.NaN : minimum;
				case Statistics.MAXIMUM:
					return nominal || known == 0 ? Double.NaN : maximum;
				case Statistics.SUM:
					return nominal ? Double.NaN : sum;
				case Statistics.AVERAGE:
					return nominal || known == 0 ? Double.NaN : mean;
				case Statistics.VARIANCE:
					// sample variance (n - 1); 0 for a single value
					return nominal || known == 0 ? Double.NaN : known == 1 ? 0d : squares / (known - 1);
				case Statistics.MODE:
				case Statistics.LEAST:
					if (!nominal || nominalCounts.isEmpty()) {
						return Double.NaN;
					}
					boolean mode = Statistics.MODE.equals(name);
					int best = -1;
					int bestCount = 0;
					for (Map.Entry<Integer, Integer> entry : new java.util.TreeMap<>(nominalCounts).entrySet()) {
						if (best < 0 || (mode ? entry.getValue() > bestCount : entry.getValue() < bestCount)) {
							best = entry.getKey();
							bestCount = entry.getValue();
						}
					}
					return best;
				default:
					throw new IllegalArgumentException("Unknown statistic '" + name + "' for attribute " + attribute.getName());
			}
		}
	}
}
