/*
 * Holds one scored value of a tree, tagged with a Type that also picks the class its payload is
 * read as during JSON deserialization. For display, MISSING shows as "?", OTHER as "###", and any
 * other type as its payload's toString.
 */
package com.solrevex.extension.modeling.predictive.trees.advanced;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = AdvancedDecisionTreeSerialization.ValueJsonDeserializer.class)
public class TreeValue {

	public enum Type {
		REAL, INTEGER, STRING, TIME, DATETIME, MISSING, OTHER
	}

	private final double score;
	private final Type type;
	private final Object value;

	/**
	 * Default constructor for deserialization
	 */
	private TreeValue() {
		// A NaN score marks an instance that Jackson has not yet filled in.
		score = Double.NaN;
		type = Type.REAL;
		value = 0;
	}

	public TreeValue(double score, Type type, Object value) {
		this.score = score;
		this.type = type;
		this.value = value;
	}

	public double getScore() {
		return score;
	}

	public Object getValue() {
		return value;
	}

	public Type getType() {
		return type;
	}

	public boolean isMissing() {
		return type == Type.MISSING;
	}

	public boolean isOther() {
		return type == Type.OTHER;
	}

	@Override
	public String toString() {
		return "Value{" +
				"score=" + score +
				", type=" + type +
				", value=" + value +
				'}';
	}

	/**
	 * Used when printing edge value lists.
	 */
	String toDisplayString() {
		if (isMissing()) {
			return "?";
		} else if (isOther()) {
			return "###";
		} else {
			return getValue().toString();
		}
	}
}
