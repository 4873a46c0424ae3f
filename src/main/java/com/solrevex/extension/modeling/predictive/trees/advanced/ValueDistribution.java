package com.solrevex.extension.modeling.predictive.trees.advanced;

import com.solrevex.tools.Tools;

import java.util.Arrays;

/**
 * Class distribution at a tree node, or mean and standard deviation for a continuous target.
 */
public class ValueDistribution {

	public enum Type {
		DISCRETE, CONTINUOUS
	}

	private final Type type;
	private final TreeValue[] values;

	/**
	 * Default constructor for deserialization
	 */
	private ValueDistribution() {
		type = null;
		values = null;
	}

	/**
	 * Constructor initializing the values of this distribution.
	 *
	 * @throws IllegalArgumentException if the type is CONTINUOUS and the length of values is not exactly 2
	 */
	public ValueDistribution(Type type, TreeValue[] values) {
		this.type = type;
		this.values = values;
		// CONTINUOUS requires exactly two entries: index 0 is the mean and index 1 the standard
		// deviation. A null array throws NullPointerException here.
		if (type == Type.CONTINUOUS && values.length != 2) {
			throw new IllegalArgumentException("for cont dist must be mean and stddev");
		}
	}

	public Type getType() {
		return type;
	}

	public TreeValue[] getValues() {
		return values;
	}

	public boolean isDiscrete() {
		return type == Type.DISCRETE;
	}

	@Override
	public String toString() {
		return "Distribution{" +
				"type='" + type + '\'' +
				", values=" + Arrays.toString(values) +
				'}';
	}

	void toDisplayString(StringBuilder buffer, String indent) {
		if (isDiscrete()) {
			for (TreeValue value : getValues()) {
				buffer.append(Tools.getLineSeparator());
				buffer.append(indent);
				// Discrete lines show each value with its score, for example "yes:  0.75".
				buffer.append(value.getValue());
				buffer.append(":  ");
				buffer.append(value.getScore());
			}
		} else {
			buffer.append(Tools.getLineSeparator());
			buffer.append(indent);
			buffer.append("avg");
			buffer.append(":  ");
			// Appends the bare value of each TreeValue, not its toString form ("Value{...}").
			buffer.append(getValues()[0].getValue());

			buffer.append(Tools.getLineSeparator());
			buffer.append(indent);
			buffer.append("std dev");
			buffer.append(":  ");
			buffer.append(getValues()[1].getValue());
		}
	}
}
