package com.solrevex.extension.concurrency.operator.preprocessing.join;

/**
 * The join of two column tables; here only its join types, which the in-database join offers too (the operator itself
 * is not part of this build).
 */
public final class BeltTableJoin {

	/** The join types, in the order the join type parameters list them. */
	public static final String[] JOIN_TYPES = { "inner", "left", "right", "outer" };

	private BeltTableJoin() {
	}
}
