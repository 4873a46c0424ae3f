// Stand-in for the SolreVex Studio core: a number known at design time exactly, as a bound, or not at all.
package com.solrevex.operator.ports.metadata;

import java.io.Serializable;

public class MDNumber<T extends Number> implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Relation {
		EQUAL, AT_LEAST, AT_MOST, UNKNOWN
	}

	private final T number;
	private final Relation relation;

	public MDNumber(T number, Relation relation) {
		this.number = number;
		this.relation = relation;
	}

	public T getNumber() {
		return number;
	}

	public Relation getRelation() {
		return relation;
	}

	public boolean isKnown() {
		return relation == Relation.EQUAL;
	}

	@Override
	public String toString() {
		switch (relation) {
			case EQUAL:
				return String.valueOf(number);
			case AT_LEAST:
				return "\u2265 " + number;
			case AT_MOST:
				return "\u2264 " + number;
			default:
				return "?";
		}
	}
}
