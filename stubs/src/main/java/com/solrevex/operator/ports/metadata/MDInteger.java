// Stand-in for the SolreVex Studio core: an integer known at design time exactly, as a bound, or not at all.
package com.solrevex.operator.ports.metadata;

public class MDInteger extends MDNumber<Integer> {

	private static final long serialVersionUID = 1L;

	/** An unknown number. */
	public MDInteger() {
		super(0, Relation.UNKNOWN);
	}

	/** An exactly known number. */
	public MDInteger(int number) {
		super(number, Relation.EQUAL);
	}

	public MDInteger(int number, Relation relation) {
		super(number, relation);
	}
}
