// Stand-in for the SolreVex Studio core: a real number known (or not) at design time.
package com.solrevex.operator.ports.metadata;

public class MDReal {

	private final Double number;

	public MDReal() {
		this(null);
	}

	public MDReal(Double number) {
		this.number = number;
	}

	public Double getNumber() {
		return number;
	}

	public boolean isKnown() {
		return number != null;
	}

	public MDNumber.Relation getRelation() {
		return isKnown() ? MDNumber.Relation.EQUAL : MDNumber.Relation.UNKNOWN;
	}

	public Double getValue() {
		return number;
	}

	@Override
	public String toString() {
		return number == null ? "?" : number.toString();
	}
}
