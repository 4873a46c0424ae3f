// Stand-in for the SolreVex Studio core: a design-time number with how sure it is (exact, at most, at least, unknown).
package com.solrevex.operator.ports.metadata;
import java.io.Serializable;

public abstract class MDNumber<T extends Number> implements Cloneable {

	public enum Relation {
		EQUAL, AT_MOST, AT_LEAST, UNKNOWN
	}

	private T number;
	private Relation relation;

	protected MDNumber(T number, Relation relation) {
		this.number = number;
		this.relation = relation;
	}

	/** The number; for an unknown one, the value it was last given (or the default). */
	public T getNumber() {
		return number;
	}

	public Relation getRelation() {
		return relation;
	}

	public boolean isKnown() {
		return relation == Relation.EQUAL;
	}

	public void setUnkown() {
		relation = Relation.UNKNOWN;
	}

	protected void set(T number, Relation relation) {
		this.number = number;
		this.relation = relation;
	}

	public abstract MDNumber<T> copy();

	@Override
	public String toString() {
		switch (relation) {
			case EQUAL:
				return String.valueOf(number);
			case AT_MOST:
				return "\u2264 " + number;
			case AT_LEAST:
				return "\u2265 " + number;
			default:
				return "?";
		}
	}
}
