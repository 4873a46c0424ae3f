// Stand-in for the SolreVex Studio core: a design-time integer (e.g. a number of examples) with its relation.
package com.solrevex.operator.ports.metadata;

public class MDInteger extends MDNumber<Integer> {

	/** An unknown number. */
	public MDInteger() {
		super(0, Relation.UNKNOWN);
	}

	/** An exactly known number. */
	public MDInteger(int number) {
		super(number, Relation.EQUAL);
	}

	public static MDInteger newUnknown() {
		return new MDInteger();
	}

	public MDInteger(int number, Relation relation) {
		super(number, relation);
	}

	@Override
	public MDInteger copy() {
		return new MDInteger(getNumber(), getRelation());
	}
}
